/*
 * Handles "Screen" annotations by fetching their media and playing it. Selecting an annotation
 * shows a property bar with a play item, and tapping plays at once. playAudio takes the media
 * either from the annotation's local path or by extracting it into a per-annotation folder under
 * tempDir. Audio plays in a small player view bound to MM_AudioPlayService. Other media are passed
 * to MediaFileHelper. The constructor registers a lifecycle listener whose onCreated builds the
 * player view and binds the service; audioService is set only once the binding connects, so
 * playback depends on that order. progressUpdater polls the service every 100 ms while the player
 * is visible.
 */
package com.ralderia.annot.multimedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.module.sharedreview.ShareReviewModule;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.imp.PropertyBarImpl;
import com.ralderia.view.propertybar.listener.PropertyBarListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MultiMediaAnnotHandler implements AnnotHandler {
    private Context context;
    private DM_Annot currentAnnot = null;
    /**
     * The annotation whose media is loading or playing; a repeat request for the same NM is
     * ignored until stopPlayback or a failed extraction clears it.
     */
    private DM_Annot playingAnnot = null;
    /**
     * Menu ids shared with the property bar singleton; id 3 is the only entry and triggers
     * playback.
     */
    private ArrayList<Integer> selectedActions;
    private PropertyBarImpl propertyBarImpl;
    private PropertyBar propertyBar;

    private int borderWidth;//focus边框宽度
    private Paint strokePaint;//focus边框画笔
    private Paint outlinePaint;
    private RectF tmpRect;
    private ReaderManager reader;

    private View playerView;
    private TextView pastTimeView;
    private TextView totalTimeView;
    private ImageView playButton;
    private ImageView slowButton;
    private ImageView speedButton;
    private ImageView stopButton;
    private SeekBar seekBar;
    /**
     * True only while the user drags the seek bar, so the programmatic setProgress calls from
     * progressUpdater do not seek.
     */
    private boolean isSeeking;
    /**
     * Step in milliseconds used by the slow and speed buttons.
     */
    private final int seekStepMillis = 5000;
    private ProgressDialog progressDialog;

    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    /**
     * Stays null until onServiceConnected runs.
     */
    private MM_AudioPlayService audioService;
    private MM_PhoneStateBroadCastReceiver phoneStateReceiver;

    private MediaFileHelper mediaFileHelper;
    /**
     * Ends with '/', so appending NM + "/" gives one subfolder per annotation.
     */
    private String tempDir;

    public void unregisterListener() {
        reader.unregisterLifecycleListener(annotListener);
    }

    public String getTempDir() {
        return tempDir;
    }

    public void clearTempFiles() {
        // Removes the temp directory itself along with everything in it.
        File dir = new File(tempDir);
        deleteRecursive(dir);
    }

    private boolean isInTempDir(File file) {
        try {
            // Canonical paths resolve "." and ".." segments, so a name such as "../x" lands
            // outside base and fails the check.
            String base = new File(tempDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator stops a sibling such as ".../MMTmpOld" from matching base
            // ".../MMTmp", since canonical paths drop the trailing slash.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes depth-first, so each directory is emptied before it is deleted itself. If listFiles
     * returns null, the directory is left in place, and every delete result is ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isFile()) {
                fileOrDirectory.delete();
            } else {
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        deleteRecursive(files[i]);
                    }
                    fileOrDirectory.delete();
                }
            }
        }
    }

    @Override
    public String getAnnotType() {
        return "Screen";
    }

    @Override
    public boolean canHandle(DM_Annot annot) {
        // Accepts every annotation passed in.
        return true;
    }

    @Override
    public DM_RectF getBounds(DM_Annot annot) {
        return annot.getBBox();
    }

    @Override
    public boolean hitTest(DM_Annot annot, PointF point) {
        DM_RectF bounds = getBounds(annot);
        // The bounds are in PDF space, so the caller must first convert the point; onTouchAnnot
        // does this with toPdfPoint.
        return bounds.contains(point.x, point.y);
    }

    /**
     * Rebuilds the menu in place. Item 3 is added only when the document allows both copy checks
     * and its file descriptor mode is not 3. The share-review and add-annotation branches give
     * that same result.
     */
    public void updateSelectedActions(DM_Annot annot) {
        DM_Document doc = AppContext.getInstance().getReader().getDocView().getDocument();
        selectedActions.clear();
        if (doc.canCopy() && doc.canCopyForAssess()) {

            if (doc.canAddAnnot()) {
                if (doc.isShareReviewFile() && PdfUtil.isAnnotFromOtherReviewer(AppContext.getInstance().getReader().getDocView().getDocument(), annot)) {
                    if (AppContext.getInstance().getReader().getDocView().getDocument().getFileDescriptor().mode != 3) {
                        selectedActions.add(3);
                    }
                } else {
                    if (AppContext.getInstance().getReader().getDocView().getDocument().getFileDescriptor().mode != 3) {
                        selectedActions.add(3);
                    }
                }
            } else {
                if (AppContext.getInstance().getReader().getDocView().getDocument().getFileDescriptor().mode != 3) {
                    selectedActions.add(3);
                }
            }
        }
    }

    /**
     * Only onDocumentOpened and onDocumentClosing do anything; the other callbacks are empty
     * overrides.
     */
    private DocumentListener docListener = new DocumentStateAdapter() {
        public void onDocReloaded(DM_Document doc) {
        }

        public void onDocWillReload(DM_Document doc) {
        }

        public void onDocDeactivated(DM_Document doc) {
        }

        public void onDocActivated(DM_Document doc) {
        }

        public void onDocModified(DM_Document doc) {
        }

        public void onDocWillSave(DM_Document doc) {
        }

        public void onDocWillOpen(DocumentSource docSource) {
        }

        public void onPagesMoved(DM_Document doc, int pageIndex, int result, int flags) {
        }

        public void onDocSaved(DM_Document doc, int pageCount) {
        }

        @Override
        public void onDocumentOpened(DM_Document doc, int reason, int flags) {
            try {
                // Points the volume keys at the music stream while the attached activity is alive;
                // any exception is swallowed.
                if (AppContext.getInstance().getReader().getMainFrame().getAttachedActivity() != null && !AppContext.getInstance().getReader().getMainFrame().getAttachedActivity().isFinishing())
                    AppContext.getInstance().getReader().getMainFrame().getAttachedActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
            }
        }

        public void onDocClosed(DM_Document doc, int result, int flags) {
        }

        @Override
        public void onDocumentClosing(DM_Document doc) {
            try {
                // Playback is reset and the player is hidden first, then the service is stopped.
                // The null check skips stopService if onCreated never ran.
                stopPlayback();
                if (serviceIntent != null && AppContext.getInstance().getReader().getMainFrame().getAttachedActivity() != null && !AppContext.getInstance().getReader().getMainFrame().getAttachedActivity().isFinishing())
                    AppContext.getInstance().getReader().getMainFrame().getAttachedActivity().stopService(serviceIntent);
            } catch (Exception e) {
            }
        }

        public void onDocSourceLoaded(DocumentSource docSource, int pageIndex, int flags) {
        }

        public void onPageRemoved(DM_Document doc, int pageIndex) {
        }
    };

    private LifecycleListener annotListener = new LifecycleAdapter() {

        @Override
        public void onCreated(Activity act, Bundle savedInstanceState) {
            initPlayerView();
            // The intent is kept in a field so onDocumentClosing can stop the same service later.
            serviceIntent = new Intent(AppContext.getInstance().getReader().getMainFrame().getAttachedActivity(), MM_AudioPlayService.class);
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The cast to LocalBinder only works for a service running in the same
                    // process.
                    audioService = ((MM_AudioPlayService.LocalBinder) service).getService();
                    // The phone state receiver gets a reference to the service as soon as the
                    // connection is made.
                    phoneStateReceiver = new MM_PhoneStateBroadCastReceiver();
                    phoneStateReceiver.setAudioService(audioService);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            AppContext.getInstance().getReader().getMainFrame().getAttachedActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onDestroyed(Activity act) {
            // Unbinds only if onCreated created a connection, which avoids unbinding a connection
            // that was never bound.
            if (serviceConnection != null && act != null) {
                AppContext.getInstance().getReader().getMainFrame().getAttachedActivity().unbindService(serviceConnection);
            }
        }

        @Override
        public void onRestarted(Activity act) {
            if (AppContext.getInstance().getReader().getDocView().getDocument() != null) {
                // Restarts progress polling after the activity restarts, because progressUpdater
                // stops rescheduling itself once the player is hidden.
                if (AppContext.getInstance().getReader().getDocView().getDocument().isOpened()) handler.postDelayed(progressUpdater, 100);
            }
        }
    };

    /**
     * Each message toggles the dialog: it dismisses a dialog that is showing, otherwise it creates
     * and shows a new one. Callers therefore send one message to show and a second to dismiss.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            } else {
                progressDialog = new ProgressDialog(AppContext.getInstance().getReader().getMainFrame().getAttachedActivity());
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setMessage(AppContext.getInstance().getApplicationContext().getString(R.string.cloud_confirmauth));
                progressDialog.show();
            }
        }
    };

    /**
     * Wires the handler at construction: it shares selectedActions with the property bar, sets up
     * the focus paints from ActionLogger, and registers its lifecycle and document listeners.
     */
    public MultiMediaAnnotHandler() {
        context = AppContext.getInstance().getApplicationContext();

        selectedActions = new ArrayList<Integer>();
        propertyBarImpl = PropertyBarImpl.getInstance();
        propertyBarImpl.setMenuItems(selectedActions);

        this.borderWidth = ActionLogger.getFocusInset();
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(ActionLogger.getFocusStrokeWidth());
        this.strokePaint.setPathEffect(ActionLogger.getFocusPathEffect());
        this.outlinePaint = new Paint();
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setAntiAlias(true);
        this.tmpRect = new RectF();

        mediaFileHelper = new MediaFileHelper();
        // The temp folder lives under external storage, so extraction needs that storage to be
        // writable.
        tempDir = Environment.getExternalStorageDirectory() + "/Acme/MMTmp/";

        reader = AppContext.getInstance().getReader();
        reader.registerLifecycleListener(annotListener);
        AppContext.getInstance().getDocEventManager().addDocumentStateListener(docListener);
    }

    @Override
    public void setSelected(DM_Annot annot, boolean isSelect) {
        DM_Document doc = AppContext.getInstance().getReader().getDocView().getDocument();
        // The module is looked up by name and cast without a check, so ShareReviewModule must be
        // loaded before any selection.
        annot.setCuserId(((ShareReviewModule) (AppContext.getInstance().getModuleByName("ShareReviewModule"))).getCuserId(annot.getNM()));
        currentAnnot = annot;
        propertyBar = AppContext.getInstance().getReader().getMainFrame().getPropertyBar();
        propertyBar.setVisible(false);
        updateSelectedActions(annot);
        propertyBarImpl.setMenuItems(selectedActions);
        // On item 3 the selection is cleared before playback starts, so the focus frame and bar go
        // away.
        propertyBarImpl.setListener(new PropertyBarListener() {
            @Override
            public void onItemClick(int iID) {
                if (iID == 3) {
                    AppContext.getInstance().getReader().getDocView().getDocument().setCurrentAnnot(null, true);
                    loadAndPlayAudio(annot);
                }
            }
        });
        RectF rect = annot.getBBox().toRectF();
        PageView pageView = AppContext.getInstance().getReader().getDocView().getPageView(annot.getPage().getPageIndex());
        if (pageView != null) {
            // The rect is converted from PDF space to page view space and rounded out into r for
            // the refresh; after that it is converted in place to display space for the bar, so
            // this order must be kept.
            pageView.toPageViewRect(rect);
            Rect r = new Rect();
            rect.roundOut(r);
            AppContext.getInstance().getReader().getDocView().toDisplayRect(pageView.getPageIndex(), rect);
            pageView.refresh(r, isSelect, false, new DM_Event.Callback() {
                @Override
                public void result(DM_Event event, boolean succeed, int type,
                                   DM_Page page) {
                    // currentAnnot is set again only if this annotation is still the document's
                    // current one when the refresh finishes.
                    if (annot == doc.getCurrentAnnot()) {
                        currentAnnot = annot;
                    }
                }
            });
        } else {
            currentAnnot = annot;
        }
        propertyBarImpl.show(rect);
    }

    @Override
    public void setFocused(DM_Annot annot, boolean isFocused) {
        // The bar is always dismissed. currentAnnot is cleared at once when unfocused, or after
        // the refresh callback when focused.
        propertyBarImpl.dismiss();
        if (isFocused) {
            PageView pageView = AppContext.getInstance().getReader().getDocView().getPageView(annot.getPage().getPageIndex());
            if (pageView != null) {
                RectF rect = annot.getBBox().toRectF();
                pageView.toPageViewRect(rect);
                Rect r = new Rect();
                rect.roundOut(r);
                pageView.refresh(r, isFocused, false, new DM_Event.Callback() {
                    @Override
                    public void result(DM_Event event, boolean succeed, int type,
                                       DM_Page page) {
                        currentAnnot = null;
                    }
                });
            }
        } else {
            currentAnnot = null;
        }
    }


    @Override
    public void onEvent(int eventType, AnnotData data, boolean succeed,
                        boolean sourceState, DM_Event.EventCallback callback, AppParams exts) {
    }

    @Override
    public void onAnnotEvent(DM_Annot annot, AnnotData data, boolean succeed,
                             boolean sourceState, DM_Event.EventCallback callback, AppParams exts) {
    }

    @Override
    public void onAnnotAction(DM_Annot annot, boolean succeed,
                              boolean sourceState, DM_Event.EventCallback callback, AppParams exts) {
    }

    @Override
    public int handleEvent(int eventType, AppParams params, AppParams exts) {
        return 0;
    }

    @Override
    public boolean onTouchAnnot(PageView pageView, MotionEvent motionEvent,
                                int tag, PointF docPoint, DM_Annot annot) {
        boolean ret = false;
        final PointF point = new PointF(docPoint.x, docPoint.y);
        pageView.toPdfPoint(point);
        // Tags 0 and 100 play the annotation unless it is already current, and tag 101 makes it
        // current. In both cases a touch on the current annotation outside its bounds, or on
        // another page, clears the selection.
        switch (tag) {
            case 0:
            case 100:
                if (annot == AppContext.getInstance().getReader().getDocView().getDocument().getCurrentAnnot()) {
                    if (!(pageView.getPageIndex() == annot.getPage().getPageIndex() && hitTest(annot, point)))
                        AppContext.getInstance().getReader().getDocView().getDocument().setCurrentAnnot(null, true);
                } else {
                    loadAndPlayAudio(annot);
                }
                ret = true;
                break;
            case 101: {
                if (annot == AppContext.getInstance().getReader().getDocView().getDocument().getCurrentAnnot()) {
                    if (!(pageView.getPageIndex() == annot.getPage().getPageIndex() && hitTest(annot, point)))
                        AppContext.getInstance().getReader().getDocView().getDocument().setCurrentAnnot(null, true);
                } else {
                    AppContext.getInstance().getReader().getDocView().getDocument().setCurrentAnnot(annot, true);
                }
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public boolean onTouchView(DocView docView, MotionEvent motionEvent,
                               int tag, PointF point) {
        return false;
    }

    @Override
    public void drawAnnot(PageView pageView, Canvas canvas, DM_Annot annot) {
        if (annot != null) {
            // The frame is drawn only for currentAnnot on its own page. It grows by borderWidth on
            // each side: width 5 turns (10,10,50,30) into (5,5,55,35).
            if (currentAnnot == annot && annot.getPage().getPageIndex() == pageView.getPageIndex()) {
                canvas.save();
                RectF focusRect = new RectF();
                RectF rect = annot.getBBox().toRectF();
                pageView.toPageViewRect(rect);
                focusRect.set(rect.left - borderWidth, rect.top - borderWidth, rect.right + borderWidth, rect.bottom + borderWidth);
                // OR-ing 0xff000000 makes the color fully opaque, and the red and blue channels
                // are then swapped before drawing.
                int color = PdfUtil.swapRedBlue(annot.getColor() | 0xff000000);
                strokePaint.setColor(color);
                canvas.drawRect(focusRect, strokePaint);
                canvas.restore();
            }
        }
    }

    @Override
    public void onDrawView(DocView docView, Canvas canvas) {
        // Runs on every view draw so the property bar follows the annotation as the view scrolls
        // or zooms; it returns early unless the current annotation belongs to this handler.
        DM_Annot annot = AppContext.getInstance().getReader().getDocView().getDocument().getCurrentAnnot();
        if (annot == null || annot.getAnnotHandler() != this) {
            return;
        }
        tmpRect.set(annot.getBBox().toRectF());
        PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
        if (pageView != null) {
            pageView.toPageViewRect(tmpRect);
            docView.toDisplayRect(pageView.getPageIndex(), tmpRect);
            propertyBarImpl.update(tmpRect);
        }
    }


    private void loadAndPlayAudio(final DM_Annot annot) {
        // Skips the request when the same annotation is already loading or playing, and also when
        // the document blocks either copy check.
        if (playingAnnot == null || playingAnnot.getNM() != annot.getNM()) {
            DM_Document doc = AppContext.getInstance().getReader().getDocView().getDocument();
            if (doc.canCopy() && doc.canCopyForAssess()) {
                playingAnnot = annot;
                // The first toggle shows the progress dialog; every path below sends one more
                // message to dismiss it.
                messageHandler.sendMessage(new Message());
                String localPath = ((MM_Annot) annot).getLocalPath();
                if (CommonUtil.isEmpty(localPath)) {
                    String path = ((MM_Annot) annot).getFileName();
                    // Builds tempDir + NM + "/" + file name; NM "a1" and file "clip.mp3" give
                    // ".../MMTmp/a1/clip.mp3".
                    final String filePath = getTempDir() + ((MM_Annot) annot).getNM() + "/";
                    File file = new File(filePath);
                    final String extractedPath = filePath + path;
                    // Both the folder and the target file must resolve inside tempDir. If not, the
                    // dialog is dismissed, playingAnnot is reset and a failure toast is shown.
                    if (!isInTempDir(file) || !isInTempDir(new File(extractedPath))) {
                        messageHandler.sendMessage(new Message());
                        playingAnnot = null;
                        AppContext.getInstance().getToastManager().show(R.string.rv_document_open_failed);
                        return;
                    }
                    file.mkdirs();
                    // The extraction is asynchronous, and its callback dismisses the dialog
                    // whether or not it succeeded.
                    sendAudioEvent(extractedPath, annot, new DM_Event.Callback() {
                        @Override
                        public void result(DM_Event event, boolean succeed, int type,
                                           DM_Page page) {
                            AppLogger.debug("jdoe",String.format("saveConment %b", succeed));
                            messageHandler.sendMessage(new Message());
                            if (succeed) {
                                if (mediaFileHelper.isAudioFile(extractedPath)) {
                                    // Resets the service before loading the new file.
                                    audioService.reset();
                                    playAudio(extractedPath);
                                } else {
                                    playingAnnot = null;
                                    mediaFileHelper.openMediaFile(reader.getMainFrame().getAttachedActivity(), extractedPath);
                                }
                            }
                        }
                    });
                } else {
                    // With a local path nothing is extracted, so the dialog is dismissed right
                    // after it was shown.
                    messageHandler.sendMessage(new Message());
                    File file = new File(localPath);
                    // A missing or unreadable local file shows the failure toast and plays
                    // nothing.
                    if (!file.exists() || !file.canRead()) {
                        AppContext.getInstance().getToastManager().show(R.string.rv_document_open_failed);
                        return;
                    }
                    if (mediaFileHelper.isAudioFile(localPath)) {
                        playAudio(localPath);
                    } else {
                        mediaFileHelper.openMediaFile(reader.getMainFrame().getAttachedActivity(), localPath);
                    }
                }
            }
        }
    }

    public void sendAudioEvent(String fileName, DM_Annot annot, DM_Event.Callback callback) {
        // Builds an MM_Event with type 4, the annotation's page index and NM, and the target file
        // name under key 1. It is dispatched through the annot manager as code 2 for "Screen",
        // with the callback receiving the result.
        MM_Event event = new MM_Event();
        event.mType = 4;
        event.mPageIndex = annot.getPage().getPageIndex();
        event.mNM = annot.getNM();
        event.mDatas = new AppParams();
        event.mDatas.setValue(1, fileName);
        reader.getAnnotManager().doEvent(2, "Screen", event, reader.getDocView().getDocument(), callback);
    }

    private void playAudio(String name) {
        AppLogger.debug("jdoe", "playAudio");
        // The player is shown before loading, and is hidden again if any step throws.
        playerView.setVisibility(View.VISIBLE);
        try {
            audioService.load(name);
            // The seek bar's max is the duration in milliseconds, so its progress can take
            // positions directly.
            seekBar.setMax(audioService.getDuration());
            seekBar.setProgress(0);
            totalTimeView.setText(formatTime(audioService.getDuration()));
            // Starts the 100 ms polling loop that keeps the time label and seek bar current.
            handler.post(progressUpdater);
            audioService.load(null);
            playButton.setImageResource(R.drawable._60000_mp_pause_selector);
        } catch (Exception e) {
            AppLogger.debug("jdoe", "playAudio exception~");
            e.printStackTrace();
            playerView.setVisibility(View.GONE);
        }
    }

    private void stopPlayback() {
        // audioService may still be null if the binding has not connected yet; playerView must
        // already exist, which initPlayerView ensures.
        if (audioService != null) audioService.reset();
        playerView.setVisibility(View.GONE);
        playingAnnot = null;
    }

    private void initPlayerView() {
        AppLogger.debug("jdoe", "media player init.");
        ViewGroup viewGroup = reader.getMainFrame().getContentView();
        // Inflates a 260 x 100 dp player centered at the bottom of the main content view. It stays
        // hidden until playAudio shows it.
        playerView = View.inflate(context, R.layout._60000_read_mp_view, null);
        int width = AppContext.getInstance().getDisplay().dp2px(260.0f);
        int height = AppContext.getInstance().getDisplay().dp2px(100.0f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        //设置底部边距
        if (AppContext.getInstance().getDisplay().isPad()) {
            // On tablets the bottom margin is the toolbar height plus 16 dp; on phones it is a
            // fixed 110 dp.
            layoutParams.setMargins(0, 0, 0, (int) com.ralderia.app.util.AppResource.getDimen("ux_toolbar_height_pad", R.dimen.ux_toolbar_height_pad) + AppContext.getInstance().getDisplay().dp2px(16.0f));
        } else {
            layoutParams.setMargins(0, 0, 0, AppContext.getInstance().getDisplay().dp2px(110.0f));
        }
        viewGroup.addView(playerView, layoutParams);
        playerView.setVisibility(View.GONE);

        pastTimeView = (TextView) playerView.findViewById(R.id.media_player_pasttime);
        totalTimeView = (TextView) playerView.findViewById(R.id.media_player_totaltime);
        playButton = (ImageView) playerView.findViewById(R.id.media_player_play);
        slowButton = (ImageView) playerView.findViewById(R.id.media_player_slow);
        speedButton = (ImageView) playerView.findViewById(R.id.media_player_speed);
        stopButton = (ImageView) playerView.findViewById(R.id.media_player_stop);
        seekBar = (SeekBar) playerView.findViewById(R.id.media_player_seekbar);

        seekBar.setOnSeekBarChangeListener(seekBarListener);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles playback: pausing switches the icon to play. Resuming switches it to
                // pause and seeks to the current position before restarting through the service.
                if (audioService.isPlaying()) {
                    playButton.setImageResource(R.drawable._60000_mp_play_selector);
                    audioService.pause();
                } else {
                    playButton.setImageResource(R.drawable._60000_mp_pause_selector);
                    audioService.seek(audioService.getPosition());
                    try {
                        audioService.load(null);
                    } catch (Exception e) {
                        AppLogger.debug("jdoe", "playAudio exception 2 ~");
                        e.printStackTrace();
                    }
                }

            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });
        slowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps back 5000 ms and clamps at zero: position 3000 gives -2000, which becomes
                // 0.
                int position = audioService.getPosition() - seekStepMillis;
                if (position < 0) position = 0;
                audioService.seek(position);
            }
        });
        speedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps forward 5000 ms and clamps at the duration: 58000 of 60000 gives 63000,
                // which becomes 60000.
                int position = audioService.getPosition() + seekStepMillis;
                if (position > audioService.getDuration())
                    position = audioService.getDuration();
                audioService.seek(position);
            }
        });

    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (isSeeking) {
                // Seeks to the field seekBar's progress, the same bar passed in here, and updates
                // the elapsed label to match.
                audioService.seek(MultiMediaAnnotHandler.this.seekBar.getProgress());
                pastTimeView.setText(formatTime(audioService.getPosition()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking = false;
        }
    };

    private Handler handler = new Handler();
    /**
     * Reschedules itself every 100 ms only while the player is shown, so hiding the player ends
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerView.isShown()) {
                if (!audioService.isPlaying()) {
                    playButton.setImageResource(R.drawable._60000_mp_play_selector);
                    // Treats playback that has stopped within 1000 ms of the end as finished and
                    // rewinds to 0. With duration 30000 and position 29500, 30500 is greater than
                    // 30000, so it rewinds.
                    if (audioService.getPosition() + 1000 > audioService.getDuration()) {
                        pastTimeView.setText(formatTime(audioService.getDuration()));
                        try {
                            audioService.pause();
                            audioService.seek(0);
                            pastTimeView.setText(formatTime(0));
                            seekBar.setProgress(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    pastTimeView.setText(formatTime(audioService.getPosition()));
                }
                // Runs after any rewind, so the bar then shows the rewound position.
                seekBar.setProgress(audioService.getPosition());
                handler.postDelayed(progressUpdater, 100);
            }
        }
    };

    public static String formatTime(long time) {
        long second, minute;
        // Rounds to whole seconds, then splits into minutes and seconds: 125400 ms gives 125 s,
        // which is shown as "02:05". Minutes are not capped, so 100 minutes prints as "100:00".
        second = Math.round(time / 1000.0);
        minute = second / 60;
        second = second % 60;
        String timeString = "";
        if (minute < 10) timeString += "0";
        timeString += minute + ":";
        if (second < 10) timeString += "0";
        timeString += second;

        return timeString;
    }
}
