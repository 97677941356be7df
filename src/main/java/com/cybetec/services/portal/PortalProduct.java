/*
 * Keeps a product's lower-cased Play id and type code; isSubscription checks code 2, isConsumable
 * codes 3, 4 or 7.
 */
package com.cybetec.services.portal;

public class PortalProduct {
	public final String googleId;
	private final int type;
	public PortalProduct(String playId, int type) {
		this.googleId = playId.toLowerCase();
		this.type = type;
	}

	public boolean isSubscription() {
		return type == 2;
	}

	public boolean isConsumable() {
		return type == 3 || type == 4 || type == 7;
	}
}
