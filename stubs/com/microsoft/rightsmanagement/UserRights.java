/*
 * Stand-in for com.microsoft.rightsmanagement.UserRights of the Microsoft RMS SDK for Android, which
 * no registry serves: the users of a policy and the rights they are given (plain data).
 */
package com.microsoft.rightsmanagement;

import java.util.List;

public class UserRights {
    private final List<String> users;
    private final List<String> rights;

    public UserRights(List<String> users, List<String> rights) {
        this.users = users;
        this.rights = rights;
    }

    public List<String> getUsers() {
        return users;
    }

    public List<String> getRights() {
        return rights;
    }
}
