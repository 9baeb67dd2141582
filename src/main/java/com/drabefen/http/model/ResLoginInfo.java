/*
 * OAuth token answer. The Java names are camelCase while the JSON keys are snake_case, so a
 * deserializer needs a name mapping for these fields to fill. Only the access and refresh tokens
 * can be read back.
 */
package com.drabefen.http.model;

/**
 * OAuth 令牌：{access_token, token_type, expires_in, refresh_token, scope}
 */
public class ResLoginInfo {

    private String accessToken;
    private String tokenType;
    private int expiresIn;
    private String refreshToken;
    private String scope;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
