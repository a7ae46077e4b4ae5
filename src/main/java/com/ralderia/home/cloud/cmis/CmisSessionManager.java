/*
 * Builds OpenCMIS AtomPub sessions that authenticate with an OAuth access token. The two factory
 * methods differ only in which CloudPaths getter supplies the endpoint URL, the fixed repository
 * id, and, for createFoxitSession, a custom authentication provider class. Each returns null
 * rather than throwing when the session cannot be created, so callers must check the result. The
 * CloudPaths instance is built once in the constructor and shared by both.
 */
package com.ralderia.home.cloud.cmis;

import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.LogUtil;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

public class CmisSessionManager {
    private CloudPaths serverConfig;

    public CmisSessionManager() {
        serverConfig = new CloudPaths();
    }

    public Session createFxcldSession(String token) {
        AppLogger.debug("rowan", "Start create a AtomPub Session. use token");
        AppLogger.debug("rowan", "Start create a AtomPub Session. cmis server - "+serverConfig.getRepositoryId());
        SessionFactory factory = SessionFactoryImpl.newInstance();
        Map<String, String> parameter = new HashMap<>();
        parameter.put("org.apache.chemistry.opencmis.oauth.accessToken", token);
        // The AtomPub endpoint is read from getRepositoryId(), while the session's repository id
        // is the literal set two lines below.
        parameter.put("org.apache.chemistry.opencmis.binding.atompub.url", serverConfig.getRepositoryId());
        parameter.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.ATOMPUB.value());
        parameter.put("org.apache.chemistry.opencmis.session.repository.id", "fxcld");
        parameter.put("org.apache.chemistry.opencmis.binding.auth.http.oauth.bearer", "true");
        Session session;
        // Any exception from the factory, including connection and authentication failures, is
        // logged and turned into a null session.
        try{
            session = factory.createSession(parameter);
        } catch (Exception e){
            LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            AppLogger.debug("rowan", "createSession : Exception!");
            e.printStackTrace();
            session = null;
        }
        return session;
    }

    public Session createFoxitSession(String token) {
        AppLogger.debug("rowan", "Start create a AtomPub Session. use token");
        AppLogger.debug("rowan", "Start create a AtomPub Session. cmis server - "+serverConfig.getRepositoryId());
        SessionFactory factory = SessionFactoryImpl.newInstance();
        Map<String, String> parameter = new HashMap<>();
        parameter.put("org.apache.chemistry.opencmis.oauth.accessToken", token);
        // This variant takes its endpoint from getClientId() instead.
        parameter.put("org.apache.chemistry.opencmis.binding.atompub.url", serverConfig.getClientId());
        parameter.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.ATOMPUB.value());
        parameter.put("org.apache.chemistry.opencmis.session.repository.id", "foxitnet");
        parameter.put("org.apache.chemistry.opencmis.binding.auth.http.oauth.bearer", "true");
        // OpenCMIS loads the authentication provider from this class name at run time, so renaming
        // or moving that class breaks session creation with no compile error.
        parameter.put("org.apache.chemistry.opencmis.binding.auth.classname", "com.ralderia.home.cloud.oauth.FoxitOAuthenticationProvider");
        Session session;
        try{
            session = factory.createSession(parameter);
        } catch (Exception e){
            LogUtil.error("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            AppLogger.debug("rowan", "createSession : Exception!");
            e.printStackTrace();
            Log.e("ee", "aaa", e);
            session = null;
        }
        return session;
    }
}
