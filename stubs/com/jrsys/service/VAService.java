/*
 * Stand-in for com.jrsys.service.VAService of the jrsys MPKI SDK, which no registry serves: the
 * client of the jrsys certificate validation web service. That service can't be reached from here
 * (and the app has no account for it), so every query fails as an unreachable service does.
 */
package com.jrsys.service;

import java.io.IOException;

public class VAService {
    private final String url;

    public VAService(String url) {
        this.url = url;
    }

    /** The certificate's status code from the service; here always a failure to reach it. */
    public String getCertificateVerifyStatus(String account, String base64Certificate, boolean checkCrl) throws IOException {
        throw new IOException("validation service not reachable: " + url);
    }
}
