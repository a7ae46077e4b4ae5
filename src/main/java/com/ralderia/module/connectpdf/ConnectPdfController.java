/*
 * Turns collaboration events that arrive as JSON from the app's event manager into reader UI
 * actions. attach creates the share callback and registers the JSON listener and a key handler,
 * and detach undoes all three, so events reach this class only between those calls. Share events
 * are mapped to request codes and shown; when a requester ID is present, it is first resolved to a
 * display name on a background thread. Version notices open a dialog whose OK button either shows
 * the link or downloads the newer file into an embedded viewer and then opens it in the reader
 * activity, and the back key closes that viewer while it is on screen.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.DataItem;
import com.ralderia.app.listener.JsonListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.HttpRequestHelper;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.read.imp.RD_ReadActivity;
import com.ralderia.read.online.viewer.OnlineFileViewer;
import com.ralderia.view.dialog.FormDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConnectPdfController 
{
	/**
	 * Created in attach and nulled in detach; the posted UI runnable re-checks it because detach
	 * can run while a name lookup is still in flight.
	 */
	private ShareUiCallback shareCallback;
	/**
	 * When false, onJsonSaved returns at once and version notices are dropped.
	 */
	private boolean active = true;
	/**
	 * Rebuilt on every version notice; the button listeners dismiss through this field, so they
	 * act on the most recent dialog.
	 */
	private FormDialog versionDialog;
	/**
	 * viewerView and fileViewer are non-null only while a download viewer is attached; the
	 * back-key handler and the download result both test them to know whether it is open.
	 */
	private View viewerView ;
	private OnlineFileViewer fileViewer ;
	private JsonListener connectListener = new JsonListener() {	
		@Override
		public void onJsonCreated(JSONObject json) {
			if(json == null){
				shareCallback.showMessage("text");
			}
			else{
				// Defaults for optional keys: an absent flag leaves acl 0, an absent fileLink
				// leaves the path empty, and absent requester data leaves name and ID empty.
				int changeType = -1;
				int acl = 0;
				String docName = "";
				String filePath = "";
				String ownName = "";
				String ownID = "";
				try {
					if(!json.isNull("isDelivery")){
						int isDelivery = json.getInt("isDelivery");
						if(isDelivery == 0 ){
							
						}				
					}
					
					// changeType and docName are required; if either is missing, JSONException is
					// caught below and nothing is shown.
					changeType = json.getInt("changeType");
					
					if(!json.isNull("flag")){
						acl = json.getInt("flag");
					}
					docName = json.getString("docName");
					if(!json.isNull("fileLink")){
						filePath = json.getString("fileLink");
					}
					
					// Requester data may be nested under typeContent or sit at the top level, and
					// the ID key is spelled requesterId in the first case and requesterID in the
					// second.
					if(!json.isNull("typeContent")){
						JSONObject obj = json.getJSONObject("typeContent");
						ownName = obj.getString("requester");
						ownID = obj.getString("requesterId");
					}else if (!json.isNull("requester")) {
						ownName = json.getString("requester");
						ownID = json.getString("requesterID");
					}
					// map the change type to the request code shown in the UI
					int requestCode = -1;
					// For example, changeType 8 gives 101; any unlisted type keeps -1, which is
					// still passed to the UI.
					if(changeType == 3){
						requestCode = 103;
						
					}else if(changeType == 8){
						requestCode = 101;
						
					}else if(changeType == 6){
						requestCode = 102;
						
					}
					if(CommonUtil.isEmpty(ownID)){//dont need to call http get ownname, just show on ui
						shareCallback.showShareInfo(requestCode,ownName,docName,acl,filePath);
						return;
					}else{
						// Effectively final copies so that the anonymous Runnable can capture
						// them.
						int shareCode = requestCode;
						String sharedDocName = docName;
						int flag = acl;
						String link = filePath;
						String requesterIdValue = ownID;
						AppContext.getInstance().getTaskExecutor().execute(new Runnable() {
							@Override
							public void run() {
								String name ="";
								TextBuilder textBuilder = new TextBuilder();
								// Builds a query such as "?cUserID=42&access-token=" followed by
								// the token, appended to the fcp_users base URL.
								textBuilder.appendText("?cUserID=");
								textBuilder.appendText(requesterIdValue);
								textBuilder.appendText("&access-token=").appendText(AccountManager.getInstance().getAccessToken());

								String url = ServiceUrlManager.getInstance().getUrl("fcp_users") + textBuilder.toString();
								// Blocking network call, which is why this runs on the task
								// executor rather than the UI thread.
								String result = HttpRequestHelper.get("fcp_users",url, null);
								// An empty response shows nothing at all for this share.
								if(!CommonUtil.isEmpty(result)){
									JSONTokener jsonParser = new JSONTokener(result);
									try {
										JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
										// Uses the first record: "first last", else last name,
										// else fullname; for example, firstname "Ann" with a
										// non-string lastname gives "Ann", which then becomes
										// "Ann(" + userEmail + ")".
										if(jsonObj.getInt("ret")==0){
											JSONArray jsonAry = jsonObj.getJSONArray("data");
											if(jsonAry.getJSONObject(0).get("firstname") instanceof String){
												name = jsonAry.getJSONObject(0).getString("firstname");
												if(jsonAry.getJSONObject(0).get("lastname") instanceof String){
													name = name + " " +jsonAry.getJSONObject(0).getString("lastname");
												}
											}
											else if(jsonAry.getJSONObject(0).get("lastname") instanceof String){
												name = jsonAry.getJSONObject(0).getString("lastname");
											}else if(jsonAry.getJSONObject(0).get("fullname") instanceof String){
												name = jsonAry.getJSONObject(0).getString("fullname");
											}
											name = name.trim();
											// With no usable name parts, the email alone is shown.
											if(!CommonUtil.isEmpty(name)){
												name =  name +"("+jsonAry.getJSONObject(0).getString("userEmail")+")";
											}else{
												name =  jsonAry.getJSONObject(0).getString("userEmail");
											}
											
										}
									} catch (JSONException e) {
										// A parse failure keeps whatever name was built so far,
										// possibly empty, and the UI update below still runs.
										e.printStackTrace();
									}
									final String trimmedName = name.trim();
									// Hands the result back to the handler thread so the UI is
									// touched only there.
									AppContext.getInstance().getTaskExecutor().getHandler().post(new Runnable() {
										@Override
										public void run() {
											if(shareCallback != null){
												shareCallback.showShareInfo(shareCode,trimmedName,sharedDocName,flag,link);
											}
										}
									});
								}
								
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}
		}

		@Override
		public void onJsonUpdated(JSONObject jobj) {
			try {
				if(!jobj.isNull("isDelivery")){
					int isDelivery = jobj.getInt("isDelivery");
					if(isDelivery == 0 ){
						
					}
				}
				jobj.getInt("changeType");
				if(!jobj.isNull("docName")){
					jobj.getString("docName");
				}
				// Only cDocID affects the outcome; a missing key throws and nothing is notified.
				String docID  = jobj.getString("cDocID");
				if (!jobj.isNull("typeContent")) {
					JSONObject obj = jobj.getJSONObject("typeContent");
					obj.getString("requester");
				}
				// Notifies only when the open document has a non-empty ConnectedPDF ID equal to
				// the event's ID, passing an empty DataItem keyed by that ID.
				if(AppContext.getInstance().getReader().getDocument().getCurrentDoc() != null
						&& !CommonUtil.isEmpty(AppContext.getInstance().getReader().getDocument().getCurrentDoc().getCpdfDocId())
						&& AppContext.getInstance().getReader().getDocument().getCurrentDoc().getCpdfDocId().equals(docID )){
					DataItem data = new DataItem() {
					};
					AppContext.getInstance().getEventManager().notifyItemEvent(docID, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}

		@Override
		public void onJsonSaved(JSONObject jobj) {
			if(!active)
				return;
			Activity activity = AppContext.getInstance().getReader().getFrame().getActivity();
			versionDialog = new FormDialog(activity);
			// Touches outside the dialog do not close it; the top and bottom views start hidden
			// and the bottom view is shown only when a link exists.
			versionDialog.getDialog().setCanceledOnTouchOutside(false);
			versionDialog.getTopView().setVisibility(View.GONE);
			versionDialog.getBottomView().setVisibility(View.GONE);
			versionDialog.setTitle(AppResource.getStringByName(
					"cpdf_msg_doc_version_notification_title", R.string.cpdf_msg_doc_version_notification_title));
			
				if (jobj != null) {
					String path_str = "";
					String updateMsg = "";

					int serverType = 0;
					// A failing key aborts the rest of this try, so later fields keep their
					// defaults.
					try {
						if(!jobj.isNull("updateMessage")){
							updateMsg = jobj.getString("updateMessage");
						}
						if(!jobj.isNull("ownerEmail")){
							jobj.getString("ownerEmail");
						}
						if(!jobj.isNull("fileLink")){
							path_str = jobj.getString("fileLink");
						}
						if(!jobj.isNull("serverType")){
							serverType = jobj.getInt("serverType");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					versionDialog.getMessageView().setText(updateMsg);
					if(!CommonUtil.isEmpty(path_str)){
						versionDialog.getOkButton().setText(AppResource.getStringByName(
								"cpdf_msg_doc_version_get_update", R.string.cpdf_msg_doc_version_get_update));
						versionDialog.getBottomView().setVisibility(View.VISIBLE);
						// serverType 1 downloads into the in-app viewer; any other value hands the
						// link to showUrlDialog.
						if(serverType == 1){
							bindViewAction(path_str);
						}else{
							final String link = path_str;
							versionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									Activity context = AppContext.getInstance().getReader().getFrame().getActivity();
									CommonUtil.showUrlDialog(context, link);
									versionDialog.dismiss();
								}
							});
						}
					}
					else{
						versionDialog.getOkButton().setText(AppResource.getStringByName(
								"fx_string_ok", R.string.fx_string_ok));
						versionDialog.getBottomView().setVisibility(View.GONE);
						versionDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								versionDialog.dismiss();
							}
						});
					}
					
				}
				else{
					// A null payload still shows the dialog, with an empty message.
					versionDialog.getMessageView().setText("");
					versionDialog.getOkButton().setText(AppResource.getStringByName(
							"fx_string_ok", R.string.fx_string_ok));
					versionDialog.getBottomView().setVisibility(View.GONE);
				}
				
			if (!versionDialog.isShowing()) {
				versionDialog.show();
			}
		}

		@Override
		public void onResultRequested(String title, String leftBtn, ArrayList<String> rights,
				OnResultListener listener) {
			// Delegates the choice prompt to the share UI, which reports the selection through
			// listener.
			shareCallback.showUsers(title, leftBtn, rights, listener);
			
		}

		@Override
		public void onJsonReset() {
			if(AppContext.getInstance().getReader().getDocument().getCurrentDoc() != null){
			}
		}
	};
	
	private ActivityAdapter keyHandler = new ActivityAdapter(){
		@Override
		public boolean onKeyDown(Activity act,int keyCode, KeyEvent event){
			// Consumes back only while the viewer view is attached to a parent; otherwise default
			// handling applies.
			if(keyCode == KeyEvent.KEYCODE_BACK && viewerView != null && fileViewer != null && viewerView.getParent() != null){
				fileViewer.close("");
				return true;
			}
			return super.onKeyDown(act, keyCode, event);
		}
	};
	
	public void attach() {
		shareCallback = new ShareUiCallback();
		AppContext.getInstance().getEventManager().addJsonListener(connectListener);
		AppContext.getInstance().getReader().addActivityListener(keyHandler);
	}

	/**
	 * Assumes attach ran first, since it dereferences shareCallback.
	 */
	public void detach() {
		shareCallback.release();
		shareCallback = null;
		AppContext.getInstance().getEventManager().removeJsonListener(connectListener);
		AppContext.getInstance().getReader().removeActivityListener(keyHandler);
	}
	
	private void bindViewAction(final String filePathURLStr){
		versionDialog.getOkButton().setOnClickListener(
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				fileViewer = new OnlineFileViewer();
				Intent intentViewer = new Intent();			
				// The token is joined with "&", so the link is expected to carry a query string
				// already.
				intentViewer.setData(Uri.parse(filePathURLStr + "&access_token=" + AccountManager.getInstance().getAccessToken()));
				String path = AppContext.getInstance().getPreferences().getFileDir();
				// Without an open document or a non-empty token, the click does nothing and the
				// dialog stays open.
				if(AppContext.getInstance().getReader().getDocument().getCurrentDoc() != null && !CommonUtil.isEmpty(AccountManager.getInstance().getAccessToken())){
					Intent intentV = new Intent();
					intentV.setData(Uri.parse(AppContext.getInstance().getReader().getDocument().getCurrentDoc().getDisplayFilePath()));
					// The download target sits in the app file directory, named by getFileName
					// from the current document's display path.
					String filePath= path + "/"+ fileViewer.getFileName(intentV,path);
					viewerView = fileViewer.getView();
					// The view is added before open starts; its parent is what the back-key
					// handler checks.
					AppContext.getInstance().getReader().getFrame().getContentLayout().addView(viewerView);
					fileViewer.open(intentViewer, filePath,new OnResultListener() {						
						@Override
						public void onResult(final boolean success, Object result, Object extra, Object extra2) {
							// The result is posted to the handler so that the layout changes
							// happen on the UI thread.
							AppContext.getInstance().getTaskExecutor().getHandler().post(new Runnable() {							
								@Override
								public void run() {
									// Skips results that arrive after the viewer has already been
									// torn down.
									if(viewerView != null && fileViewer != null){
										if(!success){
											AppContext.getInstance().getReader().getFrame().getContentLayout().removeView(viewerView);
											viewerView = null;
											fileViewer = null;
										}
										else{
											// On success the viewer is removed first, then the
											// downloaded file is opened in the reader.
											AppContext.getInstance().getReader().getFrame().getContentLayout().removeView(viewerView);	
											viewerView = null;
											openReadActivity(filePath);
											fileViewer = null;
										}
									}
								}
							});		
						}
					});
					versionDialog.dismiss();
				}
							
			}
		});
	}

	/**
	 * Launches RD_ReadActivity from the helper's current activity, with the path in the filePath
	 * extra; it returns true in every case.
	 */
	private boolean openReadActivity(String filePath) {
		Intent intent = new Intent();
		intent.putExtra("filePath", filePath);
		Activity activity = ConnectPdfHelper.getCurrentActivity();
		intent.setClass(activity ,RD_ReadActivity.class);
		activity.startActivity(intent);
		return true;
	}
}
