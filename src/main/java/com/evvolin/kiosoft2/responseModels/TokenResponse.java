package com.evvolin.kiosoft2.responseModels;

/** A value token, hex; see Utils.getBalanceFromValue for its layout. */
public class TokenResponse {
    private String token;

    public String getToken() {
        return token;
    }
}
