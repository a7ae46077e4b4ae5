/*
 * Holds the process-wide OneDrive for Business session: it runs sign-in and keeps the
 * SharePointClient that OneDriveFileOps reads on every call. Sign-in is an asynchronous chain. It
 * authenticates the user and asks the Office 365 discovery service for the "MyFiles" endpoint. It
 * then authenticates again for that endpoint's resource, builds the client and reports a
 * CloudAccount. Until the chain succeeds, file operations fail with a missing-client error. The
 * hosting Activity must forward its results to onActivityResult so that an interactive login can
 * complete.
 */
package com.ralderia.home.cloud.onedrive;

import android.app.Activity;
import android.content.Intent;

import com.ralderia.app.logger.AppLogger;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.discoveryservices.ServiceInfo;
import com.microsoft.discoveryservices.odata.DiscoveryClient;
import com.microsoft.fileservices.odata.SharePointClient;
import com.microsoft.services.odata.impl.DefaultDependencyResolver;

import java.util.List;

class OneDriveManager {

    /**
     * Null until a sign-in chain completes, and replaced by each later successful sign-in.
     */
    private SharePointClient sharePointClient;
    private OneDriveFileService fileService;
    private OneDriveAuthenticator authenticator;

    /**
     * Starts the chain with an authentication tied to activity; both sign-in methods continue in
     * onAuthenticated.
     */
    public void signIn(final Activity activity,final CloudCallback<? super CloudAccount> callback){
        ListenableFuture<AuthenticationResult> authFuture = getAuthenticator().authenticate(activity);
        Futures.addCallback(authFuture, new FutureCallback<AuthenticationResult>() {
            @Override
            public void onFailure(Throwable caught) {
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            @Override
            public void onSuccess(AuthenticationResult result) {
                handleResult(result);
            }

            public void handleResult(AuthenticationResult result) {
                onAuthenticated(activity,result,callback);
            }
        });
    }

    /**
     * Same chain, but the first authentication targets the named account.
     */
    public void signInWithAccount(final Activity activity, String accountName, final CloudCallback<? super CloudAccount> callback){
        ListenableFuture<AuthenticationResult> authFuture = getAuthenticator().authenticateAccount(activity, accountName);
        Futures.addCallback(authFuture, new FutureCallback<AuthenticationResult>() {
            @Override
            public void onSuccess(AuthenticationResult result) {
                handleResult(result);
            }

            public void handleResult(final AuthenticationResult result) {
               onAuthenticated(activity,result,callback);
            }

            @Override
            public void onFailure(Throwable caught) {
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }
        });
    }

    /**
     * Checks the first result, whose access token is used only for discovery. The displayableId is
     * kept so that the second authentication targets the same user.
     */
    private void onAuthenticated(final Activity activity, final AuthenticationResult result,final CloudCallback<? super CloudAccount> callback){
        if (result == null || result.getStatus() != AuthenticationResult.AuthenticationStatus.Succeeded) {
            if (callback != null) {
                callback.onFailure(new Throwable("AuthenticationResult failed"));
            }
            return;
        }
        if (result.getUserInfo() == null) {
            if (callback != null) {
                callback.onFailure(new Throwable("UserInfo == null"));
            }
            return;
        }
        final String displayableId = result.getUserInfo().getDisplayableId();
        AppLogger.debug("OneDriveForBusiness", "displayableId:" + result.getUserInfo().getDisplayableId());
        AppLogger.debug("OneDriveForBusiness", "userId:" + result.getUserInfo().getUserId());

        final DiscoveryClient discoveryClient =
                new DiscoveryClient("https://api.office.com/discovery/v1.0/me/",
                        new DefaultDependencyResolver(result.getAccessToken()));
        // Lists the services available to the signed-in user, authorized by the first token.
        ListenableFuture<List<ServiceInfo>> capabilityFuture =discoveryClient.getservices().read();

        Futures.addCallback(capabilityFuture, new FutureCallback<List<ServiceInfo>>() {
            @Override
            public void onSuccess(List<ServiceInfo> serviceInfos) {
                handleServices(serviceInfos);
            }

            @Override
            public void onFailure(Throwable caught) {
                AppLogger.debug("OneDriveForBusiness", caught.getLocalizedMessage());
                if (callback != null) {
                    callback.onFailure(caught);
                }
            }

            public void handleServices(List<ServiceInfo> serviceInfos) {
                ServiceInfo endpointInfo = null;
                for (ServiceInfo serviceInfo : serviceInfos) {
                    // The first service whose capability equals "MyFiles" exactly is chosen; if
                    // none matches, the caller gets "no service can login".
                    if (serviceInfo.getcapability().equals("MyFiles")) {
                        endpointInfo = serviceInfo;
                        break;
                    }
                }

                if (endpointInfo == null) {
                    if (callback != null) {
                        callback.onFailure(new Exception("no service can login"));
                    }
                    return;
                }

                final ServiceInfo finalInfo = endpointInfo;
                // The token later sent to the file endpoint comes from this second authentication
                // for the endpoint's resource id, not from the discovery token.
                ListenableFuture<AuthenticationResult> endpointAuthFuture = getAuthenticator().authenticateResource(activity, displayableId, finalInfo.getserviceResourceId());
                Futures.addCallback(endpointAuthFuture, new FutureCallback<AuthenticationResult>() {
                    @Override public void onSuccess(AuthenticationResult authResult) {
                        handleEndpointResult(authResult);
                    }

                    @Override public void onFailure(Throwable caught) {
                        AppLogger.debug("OneDriveForBusiness", caught.getLocalizedMessage());
                        if (callback != null) {
                            callback.onFailure(caught);
                        }
                    }

                    public void handleEndpointResult(final AuthenticationResult authResult) {
                        if (authResult == null ||
                                authResult.getStatus() != AuthenticationResult.AuthenticationStatus.Succeeded) {
                            if (callback != null) {
                                callback.onFailure(new Throwable("AuthenticationResult failed"));
                            }
                            return;
                        }
                        if (authResult.getUserInfo() == null) {
                            if (callback != null) {
                                callback.onFailure(new Throwable("UserInfo == null"));
                            }
                            return;
                        }

                        // The client is stored before the callback runs, so code reacting to
                        // onSuccess can use the file service at once.
                        sharePointClient = new SharePointClient(finalInfo.getserviceEndpointUri(),
                                new DefaultDependencyResolver(authResult.getAccessToken()));
                        //用CloudAccount来保存认证结果
                        final CloudAccount cloudAccount = new CloudAccount();
                        // Every account field comes from the second, endpoint-specific result.
                        cloudAccount.setDisplayableId(authResult.getUserInfo().getDisplayableId());
                        cloudAccount.setAccessToken(authResult.getAccessToken());
                        cloudAccount.setRefreshToken(authResult.getRefreshToken());
                        cloudAccount.setUserId(authResult.getUserInfo().getUserId());

                        AppLogger.debug("OneDriveForBusiness",
                                "displayableId:" + authResult.getUserInfo().getDisplayableId());
                        AppLogger.debug("OneDriveForBusiness", "userId:" + authResult.getUserInfo().getUserId());

                        if (callback != null) {
                            callback.onSuccess(cloudAccount);
                        }
                    }
                });
            }
        });

    }

    public OneDriveFileService getFileService(){
        // Created lazily and shared. OneDriveFileOps keeps no fields and reads the client from
        // this singleton on each call.
        if(fileService == null){
            fileService = new OneDriveFileOps();
        }

        return  fileService;
    }

    protected SharePointClient getSharePointClient(){
        return sharePointClient;
    }

    protected OneDriveAuthenticator getAuthenticator(){
        if(authenticator == null){
            authenticator = new OneDriveAuthenticator();
        }

        return  authenticator;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results are forwarded only after getAuthenticator has created an authenticator, which
        // every sign-in does.
        if (authenticator != null) {
            authenticator.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public static OneDriveManager getInstance(){

        // The holder class is initialized on the first call, so the single instance is created
        // then and not before.
        return InstanceHolder.instance;
    }

    private OneDriveManager() {}

    private static class InstanceHolder {
        private static final OneDriveManager instance = new OneDriveManager();
    }
}
