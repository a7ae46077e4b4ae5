/*
 * Stand-in for com.microsoft.aad.adal.AuthenticationResult of the ADAL library (Azure AD sign-in),
 * which the registries this build uses do not serve: what a sign-in returns, with the members the
 * app reads. Nothing here signs anyone in (see OneDriveAuthenticator).
 */
package com.microsoft.aad.adal;

public class AuthenticationResult {
    public enum AuthenticationStatus {
        Cancelled,
        Failed,
        Succeeded
    }

    private final AuthenticationStatus status;
    private final UserInfo userInfo;
    private final String accessToken;
    private final String refreshToken;

    public AuthenticationResult(AuthenticationStatus status, UserInfo userInfo, String accessToken, String refreshToken) {
        this.status = status;
        this.userInfo = userInfo;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
