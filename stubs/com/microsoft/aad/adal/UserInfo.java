/*
 * Stand-in for com.microsoft.aad.adal.UserInfo of the ADAL library, which the registries this
 * build uses do not serve: the signed-in user's ids.
 */
package com.microsoft.aad.adal;

public class UserInfo {
    private final String userId;
    private final String displayableId;

    public UserInfo(String userId, String displayableId) {
        this.userId = userId;
        this.displayableId = displayableId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayableId() {
        return displayableId;
    }
}
