package com.ralderia.home.cloud.onedrive;

/** A signed-in OneDrive for Business account: its ids and tokens. */
public class OneDriveAccount {
    protected String displayableId;
    protected String accessToken;
    protected String refreshToken;
    protected String userId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /** The name the user signs in with. */
    public String getUniqueId() {
        return displayableId;
    }

    public String getUserId() {
        return userId;
    }
}
