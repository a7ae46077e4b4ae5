/*
 * Carries out one cloud download, upload or module-level file load on a worker thread, waits for
 * it, and reports the result code to a Handler, or -2 after a failure or cancellation. It follows
 * CloudRequestTask's mode switch but fetches the module under a different registered name and, for
 * mode 2, calls loadRemoteFile through CloudConfig. resultCode is a field because the anonymous
 * thread writes it and runOperation reads it after join. isSameAs lets callers compare a new
 * request with an existing task by its transfer parameters. Messages go out only after
 * setCallbacks has supplied a handler; without one, every report is skipped.
 */
package com.ralderia.home.cloud;

import android.os.Handler;
import android.os.Message;

import com.ralderia.app.AppContext;
import com.ralderia.app.task.BaseTask;

class CloudTransferTask extends BaseTask {
    private Handler handler;
    private CloudProvider.CloudContext listener;

    /**
     * -1 means no mode matched and -2 means the worker threw or the wait was interrupted; any
     * other value is what the provider or module returned. The field keeps its last value if the
     * task is run again.
     */
    int resultCode = -1;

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

    public CloudTransferTask(int mode, String providerName, String localPath, String filePath,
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

    /**
     * Tasks match when mode, fileSize, offset, options and the null-safe equality of providerName,
     * localPath, filePath, extraText, fileId and userId all agree. Credentials, sessionKey and
     * eTag are not compared, so two requests for the same file with different tokens count as the
     * same. A null argument throws NullPointerException at the first field read.
     */
    public boolean isSameAs(CloudTransferTask task) {
        return mode == task.mode
            && fileSize == task.fileSize
            && (providerName == null ? task.providerName == null : providerName.equals(task.providerName))
            && (localPath == null ? task.localPath == null : localPath.equals(task.localPath))
            && (filePath == null ? task.filePath == null : filePath.equals(task.filePath))
            && (extraText == null ? task.extraText == null : extraText.equals(task.extraText))
            && (fileId == null ? task.fileId == null : fileId.equals(task.fileId))
            && offset == task.offset
            && this.options == task.options
            && (userId == null ? task.userId == null : userId.equals(task.userId));
    }

    public Integer runOperation(Object... params) {
        // The transfer runs on its own thread; this call waits for it to finish.
        Thread thread = new Thread() {
            @Override
            public synchronized void run() {
                try {
                    CloudModule module = (CloudModule) AppContext.getInstance().getModuleByName("foxit_cloud");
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
                        resultCode = provider.upload(account, item, localPath, null, offset, listener);
                    }
                    if (mode == 2) {
                        HM_CloudFileItem item = new HM_CloudFileItem();
                        item.path = filePath;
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

                        resultCode = ((CloudConfig)module).loadRemoteFile(authInfo, item, localPath, offset,listener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from the lookup or the operation requests cancellation of the
                    // task, interrupts this worker and records -2 as the result.
                    cancel(true);
                    interrupt();
                    resultCode = -2;
                }
            }
        };
        thread.start();

        try {
            // join blocks the calling thread until run returns, and the happens-before edge it
            // gives makes the worker's write to resultCode visible here.
            thread.join();
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, the worker is interrupted too, the task is
            // cancelled and null is returned instead of a code.
            thread.interrupt();
            cancel(true);
            resultCode = -2;
            return null;
        }
        return Integer.valueOf(resultCode);
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        Integer resultCode = (Integer) result;
        // A cancelled task reports -2 whatever value was returned; otherwise the code goes out
        // with localPath in Message.obj so the receiver knows which file it concerns.
        if (isCancelled()) {
            this.cancel(true);
            if (handler != null) {
                Message msg = new Message();
                msg.what = -2;
                handler.sendMessage(msg);
            }
        } else {
            if (handler != null) {
                Message msg = new Message();
                msg.what = resultCode;
                msg.obj = localPath;
                handler.sendMessage(msg);
            }
        }
    }

    public void setCallbacks(Handler handler, CloudProvider.CloudContext listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        // Cancellation is also reported here as -2, behind the same handler null check.
        super.onCancelled();
        if (handler != null) {
            Message msg = new Message();
            msg.what = -2;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onProgressUpdate(Object... param) {
        super.onProgressUpdate(param);
        if (isCancelled()) {

        }
    }
}
