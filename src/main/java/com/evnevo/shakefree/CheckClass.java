/*
 * Exits the process on construction if the named class loads; otherwise it does nothing.
 */
package com.evnevo.shakefree;

public class CheckClass {

	public CheckClass() {
		try {
			Class.forName(MyFunctions.convert("536d616c69486f6f6b"));

		} catch (ClassNotFoundException e) {
			return;
		}
		System.exit(0);
	}

}
