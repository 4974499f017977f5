package com.evvolin.kiosoft2.responseModels;

/** The answer to a session verification or to a sent machine update: the token it accepted. */
public class VerifyTokenResponse {
    private String token;

    public String getToken() {
        return token;
    }
}
