/*
 * Immutable holder for a card payment's transaction id, token and confirmation key.
 */
package com.cybetec.services.data.airdr.payment;

public class CreditCard {

	public final String pelecardTransactionId;
	public final String token;
	public final String confirmationKey;
	
	public CreditCard(String pelecardTransactionId, String token, String confirmationKey) {
		this.pelecardTransactionId = pelecardTransactionId;
		this.token = token;
		this.confirmationKey = confirmationKey;
	}

	/**
	 * Returns the last four token characters; a token shorter than four characters throws.
	 */
	public String getSuffix() {
		return token.substring(token.length() - 4, token.length());
	}
	
}
