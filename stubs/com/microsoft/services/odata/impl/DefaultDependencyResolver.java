/*
 * Stand-in for com.microsoft.services.odata.impl.DefaultDependencyResolver of the Office 365 SDK
 * for Android, which no registry serves: it carries the access token the clients send.
 */
package com.microsoft.services.odata.impl;

public class DefaultDependencyResolver {
    private final String token;

    public DefaultDependencyResolver(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
