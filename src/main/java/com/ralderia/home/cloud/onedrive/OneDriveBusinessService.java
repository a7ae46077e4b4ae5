/*
 * Plugs OneDrive Business into the app's cloud module as a provider. loadModule registers it
 * together with an activity-result listener, and unloadModule removes both. authorize runs a
 * subscription purchase, then an interactive sign-in, and saves the resulting tokens as a row in
 * the cloudserver table. The file operations hand work to OneDriveManager's asynchronous file
 * service and then poll the volatile flag waiting every 100 ms until a callback clears it; they
 * return the shared field result, 0 for success and 1 for failure. Because waiting, result,
 * parentId and activity are instance fields, these blocking calls must not overlap on one
 * instance.
 */
package com.ralderia.home.cloud.onedrive;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.FormListener;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.home.cloud.CloudConstants;
import com.ralderia.home.cloud.CloudFileUtil;
import com.ralderia.home.cloud.CloudModule;
import com.ralderia.home.cloud.CloudProvider;
import com.ralderia.home.cloud.HM_CloudFileItem;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.iab.PurchaseFacade;
import com.ralderia.view.dialog.DialogUtil;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.File;
import java.util.List;

public class OneDriveBusinessService implements AppModule, CloudProvider
{
	/**
	 * The module named "cloud" must already be loaded, since its lookup result is cast and used
	 * without a null check. The same listener instance is added to both the home manager and the
	 * event manager, and unloadModule removes that instance from both.
	 */
	@Override
	public boolean loadModule()
	{
		CloudModule module = (CloudModule)AppContext.getInstance().getModuleByName("cloud");
		module.registerProvider(this);
		AppContext.getInstance().getHomeManager().registerActivityListener(activityResultListener);
		AppContext.getInstance().getEventManager().addActivityListener(activityResultListener);
		AppContext.getInstance().getEventManager().addFormListener(new FormListener() {
			@Override
			public void onFormEvent(int newState) {

			}
		});
		return true;
	}

	@Override
	public boolean unloadModule()
	{
		CloudModule module = (CloudModule)AppContext.getInstance().getModuleByName("cloud");
		module.unregisterProvider(this);
		AppContext.getInstance().getHomeManager().unregisterActivityListener(activityResultListener);
		AppContext.getInstance().getEventManager().removeActivityListener(activityResultListener);
		return true;
	}

	/**
	 * Set by authorize and listFiles, and read by the dialog helpers and the sign-in callbacks. It
	 * must be a FragmentActivity, because the dialog helpers cast it.
	 */
	private Activity activity;

	void showAuthConfirmDialog()
	{
		DialogUtil.show((FragmentActivity) activity, AppResource.getStringByName("cloud_confirmauth", R.string.cloud_confirmauth));
	}

	void hideLoadingDialog()
	{
		DialogUtil.hideLoadingDialog((FragmentActivity) activity);
	}

	/**
	 * Nothing past the purchase runs unless the purchase succeeds; otherwise callback is never
	 * invoked. After sign-in, callback receives 0 on success or 1 on failure, posted to the UI
	 * thread after the loading dialog is hidden.
	 */
	@Override
	public void authorize(final Activity activity, final View view, final CloudProvider.CloudCallback callback)
	{
		this.activity = activity;
		// The purchase is started on CommonUtil's top activity, not on the activity argument.
		PurchaseFacade.purchase(CommonUtil.getTopActivity(), AppSku.FOXIT_SUBSCRIBE_ALL, new PurchaseCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					showAuthConfirmDialog();
					// Sign-in uses the activity field rather than the parameter. Both hold the
					// same activity because of the assignment above, unless another call replaces
					// the field in the meantime.
					OneDriveManager.getInstance().signIn(OneDriveBusinessService.this.activity, new com.ralderia.home.cloud.onedrive.CloudCallback<OneDriveAccount>() {
						@Override
						public void onSuccess(OneDriveAccount cloudAccount) {
							AppLogger.debug("mira", "aaaaaaaaaaaaaaaaaaaaaaaaaa1");
							com.ralderia.home.cloud.CloudAccount account = new com.ralderia.home.cloud.CloudAccount();
							account.provider = OneDriveBusinessService.this;
							account.accessToken = cloudAccount.getAccessToken();
							account.accessSecret = "";
							account.refreshToken = cloudAccount.getRefreshToken();
							account.uniqueId = cloudAccount.getUniqueId();
							account.userId = cloudAccount.getUserId();

							// These values form the saved record. Only the servername and user_id
							// pair is used below to find an older record for the same user.
							ContentValues values = new ContentValues();
							values.put("servername", "OneDrive Business");
							values.put("accesstoken", cloudAccount.getAccessToken());
							values.put("refreshtoken", cloudAccount.getRefreshToken());
							values.put("user_id", cloudAccount.getUserId());
							values.put("unique_id", cloudAccount.getUniqueId());

							// replace any stored record of the same user
							Cursor cursor = AppContext.getInstance().getDatabase().query("cloudserver", null, "servername = ? AND user_id = ?", new String[]{"OneDrive Business", cloudAccount.getUserId()}, null, null, null);
							// The break means the loop runs at most once, so only the first
							// matching row's _id is passed to delete before the new row is
							// inserted.
							if (cursor != null) {
								while (cursor.getCount() > 0) {
									cursor.moveToFirst();
									int rowID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
									AppContext.getInstance().getDatabase().delete("cloudserver", "_id", new String[]{String.valueOf(rowID)});
									break;
								}
								cursor.close();
							}

							AppContext.getInstance().getDatabase().insert("cloudserver", values);
							hideLoadingDialog();
							// The toast and the callback are posted to the UI thread, while the
							// database work above runs on whichever thread delivers onSuccess.
							OneDriveBusinessService.this.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppContext.getInstance().getToast().show(AppContext.getInstance().getApplicationContext().getString(R.string.cloud_confirmauthsuccess));
									callback.onResult(0);
								}
							});
						}

						@Override
						public void onFailure(Throwable throwable) {
							AppLogger.debug("mira", "aaaaaaaaaaaaaaaaaaaaaaaaaa2");
							hideLoadingDialog();
							OneDriveBusinessService.this.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppContext.getInstance().getToast().show(AppContext.getInstance().getApplicationContext().getString(R.string.cloud_confirmauthfailed));
									callback.onResult(1);
								}
							});
						}
					});
				}
			}
		});
	}

	@Override
	public void release()
	{

	}

	@Override
	public String getProviderType()
	{
		return CloudConstants.ONEDRIVE_BUSINESS;
	}

	@Override
	public String getName() {
		return "OneDrive Business";
	}

	@Override
	public int getIconResId(boolean isHomeContent) {
		return isHomeContent ? R.drawable._30500_cloud_skydrive_add : R.drawable._30500_cloud_skydrive_icon;
	}

	@Override
	public String getDisplayName()
	{
		return "OneDrive Business";
	}

	/**
	 * Shared outcome of the blocking operations, 0 for success and 1 for failure. The async
	 * callbacks write it and the caller reads it once waiting turns false, so a second operation
	 * started before the first returns would overwrite it.
	 */
	private int result;
	/**
	 * The parent id comes from targetFile.encodePath, whose folder form ends in "/" as listFiles
	 * builds it. For example, "/A1/B2/" loses its trailing slash to give "/A1/B2", and then "B2"
	 * is taken after the last "/". The root path "/" yields "0", which is then passed on as null.
	 */
	@Override
	public int createFolder(com.ralderia.home.cloud.CloudAccount account, HM_CloudFileItem targetFile, String folderName)
	{
		String parentId = "0";
		String path = targetFile.encodePath;
		if(path.equals("/"))
		{
			parentId = "0";
		}
		else
		{
			// the last segment of the encoded path is the folder id
			path = path.substring(0, path.length()-1);
			parentId = path.substring(path.lastIndexOf("/")+1, path.length());
		}
		if(parentId.equals("0"))
			parentId = null;
		waiting = true;
		OneDriveManager.getInstance().getFileService().createFolder(folderName, parentId, new com.ralderia.home.cloud.onedrive.CloudCallback<CloudFile>() {
			@Override
			public void onSuccess(CloudFile result) {
				// The parameter named result shadows the field, so the success path qualifies the
				// field with OneDriveBusinessService.this. onFailure has no such parameter, so its
				// bare result already means the field.
				OneDriveBusinessService.this.result = 0;
				waiting = false;
			}

			@Override
			public void onFailure(Throwable throwable) {
				result = 1;
				waiting = false;
			}
		});
		// block until the callback reports back
		while(waiting)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Renames the item found by sourceFile.ID and blocks the same way createFolder does, returning
	 * 0 or 1 from the shared result.
	 */
	@Override
	public int rename(com.ralderia.home.cloud.CloudAccount account, HM_CloudFileItem sourceFile, String targetFileName)
	{
		waiting = true;
		OneDriveManager.getInstance().getFileService().renameItem(targetFileName, sourceFile.ID, new com.ralderia.home.cloud.onedrive.CloudCallback<CloudFile>() {
			@Override
			public void onSuccess(CloudFile result) {
				OneDriveBusinessService.this.result = 0;
				waiting = false;
			}

			@Override
			public void onFailure(Throwable throwable) {
				result = 1;
				waiting = false;
			}
		});
		while(waiting)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Deletes items one at a time from last to first, waiting for each callback before sending the
	 * next request. result starts at 0 and failures are ORed in, and "|= 0" leaves it unchanged.
	 * With three items where the second fails, the value goes 0, 1, 1 and the call returns 1, so
	 * any one failure makes the whole call report 1.
	 */
	@Override
	public int delete(com.ralderia.home.cloud.CloudAccount account, java.util.List<HM_CloudFileItem> fileItems)
	{
		result = 0;
		for (int i = fileItems.size()-1; i >= 0; i--) {
			waiting = true;
			String id = "";
			String etag = "";
			// Items that are FileItem instances are read through CloudFile's id and ETag getters;
			// other items use the public ID and eTag fields.
			if (fileItems.get(i) instanceof FileItem) {
				CloudFile dropboxFile = (CloudFile)fileItems.get(i);
				id = dropboxFile.getFileId();
				etag = dropboxFile.getETag();
			} else if (fileItems.get(i) instanceof HM_CloudFileItem) {
				HM_CloudFileItem dropboxFile = fileItems.get(i);
				id = dropboxFile.ID;
				etag = dropboxFile.eTag;
			}

			OneDriveManager.getInstance().getFileService().deleteFile(id, etag, new com.ralderia.home.cloud.onedrive.CloudCallback<Void>() {
				@Override
				public void onSuccess(Void result) {
					OneDriveBusinessService.this.result |= 0;
					waiting = false;
				}

				@Override
				public void onFailure(Throwable throwable) {
					OneDriveBusinessService.this.result |= 1;
					waiting = false;
				}
			});

			while (waiting) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	@Override
	public String getShareUrl(com.ralderia.home.cloud.CloudAccount account, HM_CloudFileItem targetFile)
	{
		return null;
	}

	/**
	 * A target ID of "0" is sent as null, the same root convention that createFolder and listFiles
	 * use. context.onComplete runs on both outcomes, before result is set and waiting is cleared.
	 */
	@Override
	public int upload(com.ralderia.home.cloud.CloudAccount account, HM_CloudFileItem targetFile, String localFilePath, String rename, int overwrite, final CloudProvider.CloudContext context)
	{
		waiting = true;
		OneDriveManager.getInstance().getFileService().uploadFile(localFilePath, rename, targetFile.ID.equals("0") ? null : targetFile.ID, new com.ralderia.home.cloud.onedrive.CloudCallback<CloudFile>() {
			@Override
			public void onSuccess(CloudFile result) {
				context.onComplete();
				OneDriveBusinessService.this.result = 0;
				waiting = false;
			}

			@Override
			public void onFailure(Throwable throwable) {
				context.onComplete();
				OneDriveBusinessService.this.result = 1;
				waiting = false;
			}
		});

		while(waiting)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return this.result;
	}

	/**
	 * localFilePath must contain "/", because the parent folder is everything before the last one.
	 * For example, "/sdcard/x/a.pdf" gives the folder "/sdcard/x", which is created if it does not
	 * exist.
	 */
	@Override
	public int download(com.ralderia.home.cloud.CloudAccount account, HM_CloudFileItem sourceFile, String localFilePath, int overwrite, final CloudProvider.CloudContext context)
	{
		String targetFolderPath = localFilePath.substring(0, localFilePath.lastIndexOf("/"));
		File targetFolder = new File(targetFolderPath);
		if (!targetFolder.exists()) {
			CloudFileUtil.makeDirs(targetFolderPath);
		}

		File file = new File(localFilePath);
		// An existing file is never overwritten: the download goes to the name returned by
		// getFileDuplicateName instead.
		if(file.exists())
		{
			localFilePath = AppFileUtil.getFileDuplicateName(localFilePath);
		}

		waiting = true;
		OneDriveManager.getInstance().getFileService().downloadFile(sourceFile.ID, sourceFile.eTag, localFilePath, new com.ralderia.home.cloud.onedrive.CloudCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				context.onComplete();
				OneDriveBusinessService.this.result = 0;
				waiting = false;
			}

			@Override
			public void onFailure(Throwable throwable) {
				context.onComplete();
				OneDriveBusinessService.this.result = 1;
				waiting = false;
			}
		});

		while(waiting)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return this.result;
	}
	
	/**
	 * volatile so that a write from a callback thread is seen by the polling loops; without it a
	 * loop could keep reading a stale true. Each operation sets it to true just before starting
	 * its request.
	 */
	private volatile boolean waiting = true;
	/**
	 * Finds the folder id from sourceFile.encodePath the same way createFolder does, fills in
	 * sourceFile.ID when it is null, then signs in as account.userId and lists that folder. On
	 * success fileItems is cleared and refilled with the listed items. On a sign-in or listing
	 * failure fileItems is left as it was and 1 is returned.
	 */
	@Override
	public int listFiles(Activity activity, com.ralderia.home.cloud.CloudAccount account, final HM_CloudFileItem sourceFile, final java.util.List<HM_CloudFileItem> fileItems, final CloudProvider.CloudContext context)
    {
		this.activity = activity;
		parentId = "0";
		String path = sourceFile.encodePath;
		if(path.equals("/"))
		{
			parentId = "0";
		}
		else
		{
			path = path.substring(0, path.length()-1);
			parentId = path.substring(path.lastIndexOf("/")+1, path.length());
		}
		if(sourceFile.ID == null)
		{
			// For the root this sets ID to "0", the value that upload and the listing below turn
			// into null.
			sourceFile.ID = parentId;
		}

		waiting = true;
		// sign in with the stored user first, then list the folder
		OneDriveManager.getInstance().signInWithAccount(activity, account.userId, new com.ralderia.home.cloud.onedrive.CloudCallback<OneDriveAccount>() {
			@Override
			public void onSuccess(OneDriveAccount result) {
				// Reads the parentId field because this callback runs later, after listFiles has
				// assigned it; "0" becomes null for the root listing.
				OneDriveManager.getInstance().getFileService().listFolderItems(parentId.equals("0") ? null : parentId, new com.ralderia.home.cloud.onedrive.CloudCallback<List<CloudFile>>() {
					@Override
					public void onSuccess(List<CloudFile> result) {
						List<CloudFile> temp = result;
						for (CloudFile dropboxFile : temp) {
							// Items with this type are treated as files and all others as folders.
							// For files, size must be a decimal string of the size in bytes.
							if (dropboxFile.type == 69633) {
								dropboxFile.path = sourceFile.path + dropboxFile.name;
								dropboxFile.encodePath = sourceFile.encodePath + dropboxFile.ID;
								// length must be parsed before size is replaced by its formatted
								// text. For example, "2048" is stored in length first and only
								// then reformatted.
								dropboxFile.length = Long.parseLong(dropboxFile.size);
								dropboxFile.size = CloudFileUtil.formatFileSize(dropboxFile.size);
							} else {
								// Child paths extend the parent's. With sourceFile.path "/Docs/"
								// and encodePath "/A1/", a folder named "Work" with ID "B2" gets
								// "/Docs/Work/" and "/A1/B2/". That trailing "/" is the one
								// createFolder and listFiles strip when they parse the id back
								// out.
								dropboxFile.path = sourceFile.path + dropboxFile.name + "/";
								dropboxFile.encodePath = sourceFile.encodePath + dropboxFile.ID + "/";
							}
							dropboxFile.parentEncodePath = sourceFile.encodePath;
							dropboxFile.parentPath = sourceFile.path;
						}

						fileItems.clear();
						fileItems.addAll(temp);
						OneDriveBusinessService.this.result = 0;
						waiting = false;
					}

					@Override
					public void onFailure(Throwable throwable) {
						OneDriveBusinessService.this.result = 1;
						waiting = false;
					}
				});
			}

			@Override
			public void onFailure(Throwable throwable) {
				OneDriveBusinessService.this.result = 1;
				waiting = false;
			}
		});

		while(waiting)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		return this.result;
    }
    
	
	/**
	 * Written at the start of listFiles and read inside its nested callback. As an instance field
	 * it is shared, so a concurrent listFiles call could change the id that an earlier listing
	 * uses.
	 */
	private String parentId = null;

	/**
	 * The reader is handed the file's local copy, which the module fetches before reading.
	 */
	@Override
	public void openFile(FileItem file, com.ralderia.home.cloud.CloudAccount account, final CloudProvider.CloudOpenCallback openCallback, final CloudProvider.CloudContext context)
	{
		// The local path is ROOT_PATH + "Tmp/" + provider name + "/" + userName + file.path. For
		// example, userName "u" and path "/Docs/a.pdf" give ROOT_PATH + "Tmp/OneDrive
		// Business/u/Docs/a.pdf".
		AppContext.getInstance().getMainFrame().openFile(CloudConstants.ROOT_PATH + "Tmp/" + getName() + "/" + account.userName + file.path);
	}

	/**
	 * Forwards every activity result to OneDriveManager after the adapter's own handling.
	 * loadModule attaches this one instance to both the home manager and the event manager.
	 */
	private ActivityListener activityResultListener = new ActivityAdapter()
	{
		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			super.onActivityResult(activity, requestCode, resultCode, data);
			OneDriveManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	};
}
