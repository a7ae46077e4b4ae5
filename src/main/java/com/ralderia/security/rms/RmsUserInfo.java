package com.ralderia.security.rms;

/**
 * Who the RMS service knows: the signed-in user and the author and content id of the protected
 * document open. RMS sign-in (Microsoft's identity service) is not available in this build, so
 * nothing is known and the watermarks' dynamic fields show their placeholders.
 */
public class RmsUserInfo {
    private String userEmail;
    private String authorEmail;
    private String contentId;

    public String getUserEmail() {
        return userEmail;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public String getContentId() {
        return contentId;
    }
}
