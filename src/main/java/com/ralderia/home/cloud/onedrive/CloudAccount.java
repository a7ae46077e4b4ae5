package com.ralderia.home.cloud.onedrive;

/** The account a OneDrive sign-in fills in. */
public class CloudAccount extends OneDriveAccount {
    public void setDisplayableId(String displayableId) {
        this.displayableId = displayableId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
