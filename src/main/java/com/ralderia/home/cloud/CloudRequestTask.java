/*
 * Runs one cloud file operation for a named provider and hands the integer result code to a
 * Handler. The mode field picks the operation: 0 downloads through the provider, 1 uploads through
 * it, and 2 asks the cloud module itself to load the file. The caller builds the task with every
 * transfer parameter, calls setCallbacks so a handler and progress listener are in place, and then
 * runs it. doInBackground forwards to runOperation, and onPostExecute posts the returned code as
 * Message.what. A fresh file item and account are assembled from the fields on every run.
 */
package com.ralderia.home.cloud;

import android.os.Handler;
import android.os.Message;

import com.ralderia.app.AppContext;
import com.ralderia.app.task.BaseTask;

class CloudRequestTask extends BaseTask {
    private Handler handler;
    private CloudProvider.CloudContext listener;

    /**
     * mode is read on each run and matched against 0, 1 and 2 in turn; offset starts at 0 and is
     * passed unchanged to whichever call the mode selects.
     */
    public int mode;
    public String providerName;
    public String localPath;
    public String filePath;
    public String extraText;
    public String fileId;
    public int fileSize;
    public String accessKey;
    public String accessSecret;
    public String userId;
    public int offset;
    public boolean finished;
    public String sessionKey;
    public String eTag;
    public int options;

    @Override
    public Object doInBackground(Object... params) {
        return runOperation(params);
    }

    public CloudRequestTask(int mode, String providerName, String localPath, String filePath,
                            String extraText, String fileId, int fileSize, String accessKey,
                            String accessSecret, String userId, String sessionKey, String eTag, int options) {
        this.mode = mode;
        this.providerName = providerName;
        this.localPath = localPath;
        this.filePath = filePath;
        this.extraText = extraText;
        this.fileId = fileId;
        this.fileSize = fileSize;
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
        this.userId = userId;
        this.offset = 0;
        this.handler = null;
        this.finished = false;
        this.sessionKey = sessionKey;
        this.eTag = eTag;
        this.options = options;
    }

    public Integer runOperation(Object... params) {
        // Stays -1 when mode matches none of the three branches, so an unknown mode returns -1
        // without any provider call.
        int resultCode = -1;
        CloudModule module = (CloudModule) AppContext.getInstance().getModuleByName("cloud");
        CloudProvider provider = module.getProvider(providerName);
        if (mode == 0) {
            HM_CloudFileItem item = new HM_CloudFileItem();
            item.path = filePath;
            item.ID = fileId;
            item.eTag = eTag;

            CloudAccount account = new CloudAccount();
            account.accessToken = accessKey;
            account.accessSecret = accessSecret;
            account.sessionKey = sessionKey;
            account.userId = userId;

            resultCode = provider.download(account, item, localPath, offset, listener);
        }
        if (mode == 1) {
            HM_CloudFileItem item = new HM_CloudFileItem();
            item.path = filePath;
            item.ID = fileId;

            CloudAccount account = new CloudAccount();
            account.accessToken = accessKey;
            account.accessSecret = accessSecret;
            account.sessionKey = sessionKey;
            account.userId = userId;
            // The null local name leaves the remote name to the provider; the Dropbox provider in
            // this document then takes the last segment of localPath.
            resultCode = provider.upload(account, item, localPath, null, offset, listener);
        }
        if (mode == 2) {
            HM_CloudFileItem item = new HM_CloudFileItem();
            item.path = filePath;
            // For "OneDrive" the encoded path is built from the file id, so fileId "A1" gives
            // "/A1/"; every other provider reuses filePath unchanged.
            if(providerName.equals("OneDrive")){
                item.encodePath = "/" + fileId + "/";
            }else {
                item.encodePath = filePath;
            }
            item.ID = fileId;
            CloudAccount authInfo = new CloudAccount();
            authInfo.provider = provider;
            authInfo.accessToken = accessKey;
            authInfo.accessSecret = accessSecret;
            authInfo.sessionKey = sessionKey;
            authInfo.userId = userId;
            authInfo.eTag = eTag;

            resultCode = ((CloudConstants)module).loadFile(authInfo, item, localPath, offset,listener);
        }

        return Integer.valueOf(resultCode);
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        Integer resultCode = (Integer) result;
        // handler is null until setCallbacks runs, so this send needs setCallbacks to have been
        // called before the task finishes.
        Message msg = new Message();

        msg.what = resultCode;
        handler.sendMessage(msg);
    }

    public void setCallbacks(Handler handler, CloudProvider.CloudContext listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
