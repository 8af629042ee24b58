/*
 * Stand-in for the phone's hidden telephony interface, which the platform provides on a device.
 * It holds only the members this app calls, so that the app compiles; at run time the platform's
 * own interface is the one loaded.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
	void answerRingingCall() throws RemoteException;

	boolean endCall() throws RemoteException;

	void silenceRinger() throws RemoteException;
}
