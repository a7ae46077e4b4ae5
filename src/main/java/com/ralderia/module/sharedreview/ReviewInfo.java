package com.ralderia.module.sharedreview;

/**
 * The review the current document was opened for: the title of a shared review, the room of an
 * e-mail review or the reviewer's personal id. Empty when the document was opened plainly.
 */
public class ReviewInfo {
    public String shareTitle;
    public String emailRoomId;
    public String personalId;

    public String getShareTitle() {
        return shareTitle;
    }

    public String getEmailRoomId() {
        return emailRoomId;
    }

    public String getPersonalId() {
        return personalId;
    }
}
