/*
 * Shares text, images, e-mail and PDF files by building a send intent, listing the activities that
 * can handle it in a themed dialog, and starting the one the user taps. Every public entry builds
 * its intent and ends in showAppChooserForMode, except shareFilesToApp. That method uses
 * showAppChooser, which builds the file intent only after a pick and asks the ShareCallback for
 * paths when none were given. Both choosers filter targets by mode, reuse one list adapter, and
 * report a pick or a cancel through ShareCallback.result. The sharing flag is set while a chooser
 * is open and cleared on pick, cancel or dismiss, and only the two e-mail methods check it.
 */
package com.ralderia.app.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.annot.ft.util.DimenUtil;
import com.ralderia.app.AppContext;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.misc.FileUris;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
    /**
     * Created lazily and reused by every chooser this instance opens; each showing hands it the
     * newly filtered list, so it always reflects the latest dialog.
     */
    private AppListAdapter appAdapter;
    /**
     * True from the moment a chooser dialog is shown until it is picked, cancelled or dismissed;
     * shareEmail and shareEmailForResult return without doing anything while it is set.
     */
    private boolean sharing = false;

    /** shareText under the name the home screen calls it by. */
    public void share(Context context, String text) {
        shareText(context, text);
    }

    /**
     * Mode 0 matches neither the file filter nor the e-mail filter, so every activity that accepts
     * text/plain is offered, and no callback is told of the outcome.
     */
    public void shareText(Context context, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        showAppChooserForMode(context, 0, intent, null, null);
    }

    public void shareImage(Context context, String imagePath, ShareCallback callBack) {
        AppLogger.debug("lanxi", "截图分享");
        Uri uri = Uri.parse(imagePath);
        File file = new File(imagePath);
        // The stream URI is whatever FileUris maps the file to; when it returns null the intent
        // goes out with no attachment, and MODE_IMAGE applies no filter to the targets.
        uri = FileUris.getUri(context.getApplicationContext(), file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        intent.setType("image/*");
        showAppChooserForMode(context, MODE_IMAGE, intent, null, callBack);
    }

    /** shareEmail under the name the e-mail review uses. */
    public void sendEmail(Context context, String filePath, String receiver, String ccReceiver, String bccReceiver, String subject,
            String message) {
        shareEmail(context, filePath, receiver, ccReceiver, bccReceiver, subject, message);
    }

    /**
     * Sends with ACTION_SEND and the file attached when filePath names an existing file; otherwise
     * ACTION_SENDTO on a bare mailto: URI. Null or empty fields are left out, and nothing happens
     * while another chooser is open.
     */
    public void shareEmail(final Context context, String filePath, String receiver, String ccReceiver, String bccReceiver, String subject,
            String message) {
        if (sharing) {
            return;
        }
        AppLogger.debug("mobai", "AppShare: emial");

        Intent intent;
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (file.exists()) {
                intent = new Intent(Intent.ACTION_SEND);
                // The extension picks the MIME type: "fdf" in any letter case gets the FDF type,
                // and any other existing file is labelled application/pdf.
                if (AppFileUtil.getFileExtension(filePath).equalsIgnoreCase("fdf")) {
                    intent.setType("application/vnd.fdf");
                } else {
                    intent.setType("application/pdf");
                }
                
                Uri uri = FileUris.getUri(context.getApplicationContext(), file);
                if (uri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            } else {
                // A path to a missing file falls back to the same mailto: intent as no path at
                // all, so the mail opens without an attachment.
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
            }
        } else {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
        }

        if (receiver != null && receiver.length() > 0) {
            // Address lists are split on ';', so "a;b" becomes the array {"a", "b"}; a trailing
            // ';' adds no empty entry, because String.split drops trailing empty strings.
            intent.putExtra(Intent.EXTRA_EMAIL, receiver.split(";"));
        }

        if (ccReceiver != null && ccReceiver.length() > 0) {
            intent.putExtra(Intent.EXTRA_CC, ccReceiver.split(";"));
        }

        if (bccReceiver != null && bccReceiver.length() > 0) {
            intent.putExtra(Intent.EXTRA_BCC, bccReceiver.split(";"));
        }

        if (subject != null && subject.length() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (message != null && message.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }

        // NEW_TASK lets the chosen activity be started even when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // MODE_EMAIL keeps a target only if its activity class name contains "mail", ignoring
        // case, or its package name contains the other listed keyword.
        showAppChooserForMode(context, MODE_EMAIL, intent, null, null);
    }

    /**
     * Builds the same intent as shareEmail but passes callBack to the chooser, which calls
     * result(true) on a pick and result(false) on a cancel. The return value is 0 on every path,
     * including the early return while a chooser is already open.
     */
    public int shareEmailForResult(final Context context, String filePath, String receiver, String ccReceiver, String bccReceiver, String subject,
            String message, boolean proposal, ShareCallback callBack) {
        if (sharing) {
            return 0;
        }
        AppLogger.debug("share", "email");

        Intent intent;
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (file.exists()) {
                intent = new Intent(Intent.ACTION_SEND);
                if (AppFileUtil.getFileExtension(filePath).equalsIgnoreCase("fdf")) {
                    intent.setType("application/vnd.fdf");
                } else {
                    intent.setType("application/pdf");
                }
                
                Uri uri = FileUris.getUri(context.getApplicationContext(), file);
                if (uri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            } else {
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
            }
        } else {
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
        }

        if (receiver != null && receiver.length() > 0) {
            intent.putExtra(Intent.EXTRA_EMAIL, receiver.split(";"));
        }

        if (ccReceiver != null && ccReceiver.length() > 0) {
            intent.putExtra(Intent.EXTRA_CC, ccReceiver.split(";"));
        }

        if (bccReceiver != null && bccReceiver.length() > 0) {
            intent.putExtra(Intent.EXTRA_BCC, bccReceiver.split(";"));
        }

        if (subject != null && subject.length() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (message != null && message.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        showAppChooserForMode(context, MODE_EMAIL, intent, null, callBack);

        return 0;
    }

    public void shareFile(Context context, String filePath) {
        shareFileWithCallback(context, filePath, null);
    }

    /**
     * Wraps the single path in a one-element list, so single and multiple file shares take the
     * same route.
     */
    public void shareFileWithCallback(Context context, String filePath, ShareCallback callBack) {
        List<String> list = new ArrayList<String>(1);
        list.add(filePath);
        shareFilesWithCallback(context, list, callBack);
    }

    public void shareFiles(Context context, List<String> filePaths) {
        shareFilesWithCallback(context, filePaths, null);
    }
    
    /**
     * Paths that FileUris cannot map are dropped. Two or more URIs go out as ACTION_SEND_MULTIPLE;
     * otherwise a single EXTRA_STREAM is sent, if any. Every file is typed application/pdf regardless of
     * its extension.
     */
    public void shareFilesWithCallback(Context context, List<String> filePaths, ShareCallback callBack) {
        ArrayList<Uri> uris = new ArrayList<Uri>();

        for (int i = 0; i < filePaths.size(); i++) {
            File file = new File(filePaths.get(i));
            Uri uri = FileUris.getUri(context.getApplicationContext(), file);
            if (uri != null) {
                uris.add(uri);
            }
        }

        // Three paths with one unmappable leave two URIs, so the intent is ACTION_SEND_MULTIPLE
        // with a URI list. One URI gives ACTION_SEND with a single stream. No URIs gives
        // ACTION_SEND with no stream, and the chooser still opens.
        boolean isMultiple = (uris.size() > 1);
        Intent shareIntent = new Intent(isMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (isMultiple) {
            shareIntent.setType("application/pdf");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shareIntent.setType("application/pdf");
            if (uris.size() > 0) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
        }
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The grant flags let the receiving app open the content URIs that FileUris produced.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putExtra("isOuterOpen", false);
        // MODE_FILES removes targets that have no package name, as well as the two package names
        // listed in the filter.
        showAppChooserForMode(context, MODE_FILES, shareIntent, null, callBack);
    }

    /**
     * Targets are queried with a PDF intent that has no stream, so the list can be built before
     * any file is known. The real intent, with URIs, is built in showAppChooser after the pick.
     * When filePaths is null or empty, callBack must be non-null and supply the paths.
     */
    public void shareFilesToApp(Context context, List<String> filePaths, ShareCallback callBack) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putExtra("isOuterOpen", false);
        showAppChooser(context, MODE_FILES, shareIntent, filePaths, callBack);
    }

    /**
     * Uses the same filtering and dialog as showAppChooserForMode. The caller's intent is only
     * used to query targets; on a pick, a fresh intent is built from the file paths and sent to
     * the chosen activity.
     */
    private void showAppChooser(final Context context, final int mode, final Intent intent, final List<String> filePaths,
                                final ShareCallback callBack) {
        // queryShareTargets adds CATEGORY_DEFAULT to the given intent, so the intent is changed as
        // a side effect of listing targets.
        final List<ResolveInfo> activities = queryShareTargets(context, intent);
        if (activities == null || activities.size() <= 0) {
            Toast.makeText(context, AppResource.getStringByName("fm_no_app_share", R.string.fm_no_app_share), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Walks backward so that removing index i does not shift the entries still to be checked.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ResolveInfo resolve = activities.get(i);

            // MODE_FILES drops entries with no package name and the two listed packages.
            // MODE_EMAIL keeps an entry only when its class name contains "mail" or its package
            // name contains the other keyword. Any other mode keeps every entry.
            if (mode == MODE_FILES) {
                String packageName = resolve.activityInfo.packageName;
                if (packageName == null || "com.adobe.reader".equals(packageName) || "com.android.mms".equals(packageName)) {
                    activities.remove(i);
                }
            } else if (mode == MODE_EMAIL) {
                String name = resolve.activityInfo.name;
                String packageName = resolve.activityInfo.packageName;
                if (name == null || !name.toLowerCase().contains("mail")) {
                    if (!packageName.toLowerCase().contains("outlook")) {
                        activities.remove(i);
                    }
                }
            }
        }

        // Filtering can empty a list that was not empty before, so the no-app toast is checked for
        // a second time here.
        if (activities.size() <= 0) {
            Toast.makeText(context, AppResource.getStringByName("fm_no_app_share", R.string.fm_no_app_share), Toast.LENGTH_SHORT).show();
            return;
        }

        final Dialog dialog = new Dialog(context, ShareTheme.getDialogTheme());
        View view = View.inflate(context, AppResource.getResourceId(AppResource.R2.layout, "fm_share", R.layout._30500_fm_share), null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppContext.getInstance().getDisplay().getDialogWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Rows are 48 dp each, compared in pixels. For example, 12 apps need 576 dp; if that
        // exceeds the display's maximum dialog height, the dialog is capped at that height and the
        // list scrolls. Otherwise the dialog wraps its content.
        if (activities.size() * DimenUtil.dp2px(48) > AppContext.getInstance().getDisplay().getDialogMaxHeight()) {
            params.height = AppContext.getInstance().getDisplay().getDialogMaxHeight();
        }

        ListView listView = (ListView) view.findViewById(AppResource.getResourceId(AppResource.R2.id, "fm_share_listview", R.id.fm_share_listview));
        if (appAdapter == null) {
            appAdapter = new AppListAdapter();
        }
        appAdapter.setApps(context.getApplicationContext(), activities);
        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // The flag is cleared before dismissing; the dismiss listener then clears it
                // again, which is harmless.
                ShareHelper.this.sharing = false;
                dialog.dismiss();
                // A fresh list lets paths from the callback be added without touching the caller's
                // filePaths.
                final List<String> paths = new ArrayList<String>();
                if (filePaths != null && filePaths.size() > 0) {
                    paths.addAll(filePaths);
                }

                // Builds the file intent and starts the chosen app. It runs at once when paths are
                // already known, or it is handed to the callback so it can run once paths have
                // been filled in.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        for (int i = 0; i < paths.size(); i++) {
                            File file = new File(paths.get(i));
                            Uri uri = FileUris.getUri(context, file);
                            if (uri != null) {
                                uris.add(uri);
                            }
                        }

                        // Paths that FileUris cannot map are skipped, so two paths with one good
                        // URI still give a plain ACTION_SEND.
                        boolean isMultiple = (uris.size() > 1);
                        Intent shareIntent = new Intent(isMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                        if (isMultiple) {
                            shareIntent.setType("application/pdf");
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        } else {
                            shareIntent.setType("application/pdf");
                            if (uris.size() > 0) {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            }
                        }

                        // The adapter returns the tapped row's ActivityInfo, and its package and
                        // class name make the intent explicit for that one app.
                        ActivityInfo info = (ActivityInfo) parent.getItemAtPosition(position);
                        shareIntent.setComponent(new ComponentName(info.packageName, info.name));
                        shareIntent.addFlags(info.launchMode);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        shareIntent.putExtra("isOuterOpen", false);
                        context.startActivity(shareIntent);
                        // For file shares, a pick whose class name contains "mail", or whose
                        // package contains the other keyword, is recorded as a mail share under
                        // the app's label. A class name containing the third keyword is recorded
                        // through the recorder's other method.
                        if (mode == MODE_FILES) {
                            if ((info.name != null && info.name.toLowerCase().contains("mail")) || info.packageName.toLowerCase().contains("outlook")) {
                                String appName = info.loadLabel(context.getPackageManager()).toString();
                                AppContext.getInstance().getShareRecorder().onShareToMail(null, appName);
                            }
                        }
                        if (mode == MODE_FILES) {
                            if (info.name != null && info.name.toLowerCase().contains("evernote")) {
                                AppContext.getInstance().getShareRecorder().onShareToEvernote(null);
                            }
                        }
                        // true means an activity was started, not that the receiving app finished
                        // the share.
                        if (callBack != null) {
                            callBack.result(true);
                        }
                    }
                };
                // Paths not given up front are requested from the callback
                if (paths == null || paths.size() == 0) {
                    // callBack is dereferenced here without a null check, so it must be non-null
                    // whenever no paths were passed in. If it returns paths, the runnable runs at
                    // once.
                    List<String> fPaths = callBack.getFilePaths();
                    if (fPaths != null && fPaths.size() > 0) {
                        paths.addAll(fPaths);
                        runnable.run();
                        return;
                    }
                }
                // Otherwise the two-argument overload receives the still-empty list and the
                // runnable. Nothing is launched unless it calls run(), which then reads whatever
                // it added to paths.
                if (paths == null || paths.size() == 0) {
                    callBack.getFilePaths(paths, runnable);
                } else {
                    runnable.run();
                }
            }
        });

        dialog.setContentView(view, params);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        AppContext.getInstance().getDialogManager().showDialog(dialog, null);
        
        // Set only once the dialog is actually shown; the early returns that show the no-app toast
        // leave the flag unchanged.
        sharing = true;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ShareHelper.this.sharing = false;
                if (callBack != null) {
                    callBack.result(false);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ShareHelper.this.sharing = false;
            }
        });
        
    }

    /**
     * Mode codes read by the filters and by the share recorder; shareText passes 0, which matches
     * none of them.
     */
    private final int MODE_FILES = 1;
    private final int MODE_EMAIL = 2;
    private final int MODE_IMAGE = 3;
    int requestCode = 100001;
    /**
     * Filters the resolved targets by mode and shows them in a dialog. On a pick it makes the
     * caller's own intent explicit for the chosen activity and starts it. result(true) is sent
     * only when code is null, which is what every caller here passes.
     */
    private void showAppChooserForMode(final Context context, final int mode, final Intent intent, final Integer code, final ShareCallback callBack) {
        AppLogger.debug("mobai", "shareByApp");
        final List<ResolveInfo> activities = queryShareTargets(context, intent);
        if (activities == null || activities.size() <= 0) {
            Toast.makeText(context, AppResource.getStringByName("fm_no_app_share", R.string.fm_no_app_share), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Same backward filter as in showAppChooser; the two must stay alike, or the same mode
        // would offer different targets depending on the entry point.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ResolveInfo resolve = activities.get(i);

            if (mode == MODE_FILES) {
                String packageName = resolve.activityInfo.packageName;
                if (packageName == null || "com.adobe.reader".equals(packageName) || "com.android.mms".equals(packageName)) {
                    activities.remove(i);
                }
            } else if (mode == MODE_EMAIL) {
                String name = resolve.activityInfo.name;
                String packageName = resolve.activityInfo.packageName;
                if (name == null || !name.toLowerCase().contains("mail")) {
                    if (!packageName.toLowerCase().contains("outlook")) {
                        activities.remove(i);
                    }
                }
            }
        }

        if (activities.size() <= 0) {
            Toast.makeText(context, AppResource.getStringByName("fm_no_app_share", R.string.fm_no_app_share), Toast.LENGTH_SHORT).show();
            return;
        }

        final Dialog dialog = new Dialog(context, ShareTheme.getDialogTheme());
        View view = View.inflate(context, AppResource.getResourceId(AppResource.R2.layout, "fm_share", R.layout._30500_fm_share), null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppContext.getInstance().getDisplay().getDialogWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (activities.size() * DimenUtil.dp2px(48) > AppContext.getInstance().getDisplay().getDialogMaxHeight()) {
            params.height = AppContext.getInstance().getDisplay().getDialogMaxHeight();
        }

        ListView listView = (ListView) view.findViewById(AppResource.getResourceId(AppResource.R2.id, "fm_share_listview", R.id.fm_share_listview));
        if (appAdapter == null) {
            appAdapter = new AppListAdapter();
        }
        appAdapter.setApps(context.getApplicationContext(), activities);
        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                ShareHelper.this.sharing = false;
                dialog.dismiss();
                ActivityInfo info = (ActivityInfo) parent.getItemAtPosition(position);

                ComponentName componentName = new ComponentName(info.packageName, info.name);
                // setComponent changes the caller's intent in place, so it now targets only the
                // picked activity instead of any matching one.
                intent.setComponent(componentName);

                intent.addFlags(info.launchMode);
                // The grant flags are added in every mode, so text and e-mail intents carry them
                // too; they only have an effect where a content URI is attached.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra("isOuterOpen", false);
                if (code == null) {
                    context.startActivity(intent);
                } else {
                    context.startActivity(intent);
                }

                if (mode == MODE_FILES) {
                    if ((info.name != null && info.name.toLowerCase().contains("mail")) || info.packageName.toLowerCase().contains("outlook")) {
                        String appName = info.loadLabel(context.getPackageManager()).toString();
                        AppContext.getInstance().getShareRecorder().onShareToMail(null, appName);
                    }
                }

                if (mode == MODE_FILES) {
                    if (info.name != null && info.name.toLowerCase().contains("evernote")) {
                        AppContext.getInstance().getShareRecorder().onShareToEvernote(null);
                    }
                }
                if (code == null) {
                    if (callBack != null) {
                        callBack.result(true);
                    }
                }
            }
        });

        dialog.setContentView(view, params);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        AppContext.getInstance().getDialogManager().showDialog(dialog, null);
        
        this.sharing = true;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ShareHelper.this.sharing = false;
                if (callBack != null) {
                    callBack.result(false);
                }
            }
        });
        // However the chooser closes (a pick, a cancel, or DialogManager closing it when a document
        // opens), the email guard is released.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ShareHelper.this.sharing = false;
            }
        });
        
    }

    /**
     * Adds CATEGORY_DEFAULT to the given intent, which changes it for the later launch as well,
     * and then lists the matching activities. The lint suppression covers passing GET_ACTIVITIES
     * as the flags.
     */
    @SuppressLint("WrongConstant")
    private List<ResolveInfo> queryShareTargets(Context context, Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        PackageManager pm = context.getPackageManager();
        return pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
    }

    /**
     * Shows one row per ResolveInfo with its icon and label, and exposes each row's ActivityInfo
     * as the item that the click handlers read. setApps must run before the list is bound, because
     * getCount reads apps.
     */
    private class AppListAdapter extends BaseAdapter {
        private Context context;

        private List<ResolveInfo> apps;

        void setApps(Context context, List<ResolveInfo> apps) {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position).activityInfo;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its holder in its tag, so the lookups are done only
            // once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(AppResource.getResourceId(AppResource.R2.layout, "fm_share_item", R.layout._30500_fm_share_item),
                        null);
                holder.icon = (ImageView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "fm_share_app_icon", R.id.fm_share_app_icon));
                holder.name = (TextView) convertView.findViewById(AppResource.getResourceId(AppResource.R2.id, "fm_share_app_name", R.id.fm_share_app_name));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ResolveInfo info = apps.get(position);
            holder.icon.setImageDrawable(info.loadIcon(context.getPackageManager()));
            CharSequence label = info.loadLabel(context.getPackageManager());
            holder.name.setText(label);
            // Each row is at least 48 dp tall, the same per-row height the dialog sizing
            // multiplies by.
            convertView.setMinimumHeight(AppContext.getInstance().getDisplay().dp2px(48.0F));
            return convertView;
        }
    }

    /**
     * getFilePaths() is the synchronous source of paths for shareFilesToApp. The two-argument form
     * receives the list to fill and must call runnable.run() for anything to launch. result
     * reports a launch (true) or a cancel (false).
     */
    public interface ShareCallback {
        List<String> getFilePaths();
        void getFilePaths(List<String> paths, Runnable runnable);
        void result(boolean success);
    }

    private class ViewHolder {
        ImageView icon;
        TextView name;
    }
    
    /**
     * Supplies no paths and ignores results, so shareFilesToApp with no paths and this callback
     * launches nothing after a pick.
     */
    public static class EmptyShareCallback implements ShareCallback {
        @Override
        public List<String> getFilePaths() {
            return new ArrayList<String>();
        }

        @Override
        public void getFilePaths(List<String> paths, Runnable runnable) {
        }

        @Override
        public void result(boolean success) {
        }
    }
}
