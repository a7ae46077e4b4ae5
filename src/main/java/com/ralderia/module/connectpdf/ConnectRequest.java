package com.ralderia.module.connectpdf;

/**
 * A JSON request body for one service of the connected-document server. Each request names its
 * service and its URL under one of three pairs of names; the pairs lead to one another, so
 * getServerKey and getServerUrl answer for every request.
 */
abstract class ConnectRequest {
    public abstract String toJson();

    /** The service name, as in the server's service list. */
    public String getServerKey() {
        return getApiName();
    }

    public String getApiName() {
        return getTableName();
    }

    public String getTableName() {
        return null;
    }

    /** Where the body is sent. */
    public String getServerUrl() {
        return getRequestUrl();
    }

    public String getRequestUrl() {
        return openTable();
    }

    public String openTable() {
        return null;
    }
}
