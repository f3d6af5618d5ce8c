package com.calvonia.network.model;

/**
 * The payload part of the access token (a JWT). TokenManager reads exp, the expiry time in seconds,
 * to decide when to fetch a new token.
 */
public class PayloadInfo {

    private int exp;

    public int getExp() {
        return exp;
    }
}
