package com.ralderia.home.cloud.oauth;

import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;
import org.apache.chemistry.opencmis.commons.SessionParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account service's sign-in to its cloud drive (CMIS), named in the session's parameters by
 * CmisSessionManager.createFoxitSession: every request bears the account's CMIS token (the
 * session's OAuth access token) as a bearer token. The token comes with the account's sign-in;
 * there is no token endpoint to refresh it from.
 */
public class FoxitOAuthenticationProvider extends StandardAuthenticationProvider {
    @Override
    public Map<String, List<String>> getHTTPHeaders(String url) {
        Map<String, List<String>> headers = super.getHTTPHeaders(url);
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put("Authorization", Collections.singletonList("Bearer " + getSession().get(SessionParameter.OAUTH_ACCESS_TOKEN)));
        return headers;
    }
}
