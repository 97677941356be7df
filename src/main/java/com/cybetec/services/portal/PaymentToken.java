/*
 * Holds a token string and returns its last four characters as a suffix, or null when shorter.
 */
package com.cybetec.services.portal;

public class PaymentToken {
    private final String token;

    public PaymentToken(String token) {
        this.token = token;
    }

    public String getSuffix() {
        int length = token.length();
        return length >= 4 ? token.substring(length - 4, length) : null;
    }

    public String getToken() {
        return token;
    }
}
