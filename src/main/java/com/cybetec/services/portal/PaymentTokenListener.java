/*
 * Callback pair reporting either a produced PaymentToken or an error message.
 */
package com.cybetec.services.portal;

public interface PaymentTokenListener {
	public void onTokenSuccess(PaymentToken token);
	public void onTokenError(String message);
}
