/*
 * Stand-in for com.microsoft.rightsmanagement.PolicyDescriptor of the Microsoft RMS SDK for
 * Android, which no registry serves: a custom protection policy as the app builds it (who has which
 * rights, a name and description, when the content expires, where to ask for access, and the app's
 * own data), plain data. Protecting content with it needs an RMS server, which this build does not
 * have.
 */
package com.microsoft.rightsmanagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class PolicyDescriptor {
    private final Collection<UserRights> userRightsList;
    private String name;
    private String description;
    private Date contentValidUntil;
    private String referrer;
    private Map<String, String> encryptedAppData;

    private PolicyDescriptor(Collection<UserRights> userRightsList) {
        this.userRightsList = userRightsList;
    }

    public static PolicyDescriptor createPolicyDescriptorFromUserRights(Collection<UserRights> userRights) {
        return new PolicyDescriptor(new ArrayList<UserRights>(userRights));
    }

    public Collection<UserRights> getUserRightsList() {
        return userRightsList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getContentValidUntil() {
        return contentValidUntil;
    }

    public void setContentValidUntil(Date contentValidUntil) {
        this.contentValidUntil = contentValidUntil;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public Map<String, String> getEncryptedAppData() {
        return encryptedAppData;
    }

    public void setEncryptedAppData(Map<String, String> encryptedAppData) {
        this.encryptedAppData = encryptedAppData;
    }
}
