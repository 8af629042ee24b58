/*
 * Callback for showing a completed purchase, given its SKU and purchase time.
 */
package com.evnevo.shakefree;

public interface PurchaseUIInterface {
	public void showPurchaseSuccessUI(String sku,
                                      long purchaseTime);
}
