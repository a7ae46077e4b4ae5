/*
 * Adds the text note annotation tool to the reader. loadModule registers a creation tool
 * (TextToolHandler) and an editing handler (TextAnnotHandler) with the tool manager, adds a note
 * button to the annotation toolbar and the more bar, and registers listeners for page mode, keys,
 * lifecycle and document events. The module keeps the default colour, opacity and icon type for
 * new notes, which are read from preferences and pushed into the creation tool. The property bar
 * reports edits to onValueChanged. When the creation tool is current these edits change the
 * defaults; when the editing handler is current they change the selected note, and change the
 * defaults too only if apply-to-default is on. loadModule must run before anything else, because
 * every listener reads the fields it sets.
 */
package com.ralderia.annot.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.PreferenceNames;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.listener.AnnotChangeListener;
import com.ralderia.app.listener.DocumentListener;
import com.ralderia.app.listener.DocumentStateAdapter;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.constants.ToolTags;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.read.PageChangeListener;
import com.ralderia.read.ReaderManager;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.more.MoreItemCallback;
import com.ralderia.view.toolbar.ColorToolbarItem;
import com.ralderia.view.toolbar.ITB_BaseBar.TB_Position;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.ralderia.view.toolbar.imp.BaseItemImpl;
import com.ralderia.view.toolbar.imp.ColorToolbarItemImpl;
import com.ralderia.view.toolbar.imp.ToolbarButton;

import java.util.ArrayList;

public class TextAnnotModule implements AppModule, PropertyBar.PropertyChangeListener
{
    /**
     * Set in loadModule from the app instance and used as the context for every toolbar item this
     * module builds.
     */
    private Context appContext;
    private ReaderManager readerManager;
    /**
     * Created anew on each showToolbarItems call, so it stays null until the creation toolbar has
     * been shown once; code outside that path must check it.
     */
    private ColorToolbarItem colorItem;
    /**
     * Shared with the rest of the main frame; the click handler sets this module as its listener
     * again each time it opens it, because other modules can take it over.
     */
    private PropertyBar propertyBar;

    private ITB_BaseItem okItem;
    private ITB_BaseItem continuousItem;

    /**
     * Edits an already placed note. The tool manager reports it as the current annot handler while
     * a note is selected.
     */
    private TextAnnotHandler textToolHandler;
    /**
     * Creates new notes. The tool manager reports it as the current tool while the user is placing
     * notes, and it carries the defaults below.
     */
    private TextToolHandler annotProperties;
    private AppContext appInstance;

    /**
     * These fields point to PropertyBar's own arrays rather than copies, so writing into them
     * changes the shared palette.
     */
    public int[] colorValues;
    public int[] opacityValues;
    /**
     * Defaults for new notes. They are kept here and mirrored into annotProperties on every
     * change, and they are logged on pause and unload.
     */
    private int color;
    private int opacity;
    private int iconType;

    private int[] iconNameResIds;
    /**
     * Holds one 32dp bitmap per icon type from 1 to 7, so type t sits at index t - 1.
     */
    private ArrayList<BitmapDrawable> iconDrawables;

    private Paint paint;
    private ITB_BaseItem noteItem;
    private ITB_BaseItem moreItem;

    /**
     * Values read from, or edited on, the selected note when apply-to-default is off, so that they
     * do not overwrite the defaults.
     */
    private int tempColor;
    private int tempOpacity;
    private int tempIconType;

    public String getName()
    {
        return "TextModule";
    }

    /**
     * Keeps the note button enabled only while the document can take annotations and its
     * descriptor's page field is not 3. It re-checks on each mode change, because permissions can
     * differ from document to document.
     */
    private PageChangeListener annotStateListener = new PageChangeListener()
    {
        public void onModeChanged(int pageIndex, int state)
        {
            // Both the null document check and state 4 must pass before anything is touched; in
            // all other cases the button keeps its current enabled state.
            if (AppContext.getInstance().getReader().getDocViewer().getDocument() != null && state == 4)
            {
                if (AppContext.getInstance().getReader().getDocViewer().getDocument().canAddAnnot() && readerManager.getDocViewer().getDocument().getFileDescriptor().page != 3)
                {
                    noteItem.setEnable(true);
                }else
                {
                    noteItem.setEnable(false);
                }
            }
        }
    };

    /**
     * Order matters here: appInstance and annotProperties must exist before loadResources, because
     * it reads preferences and writes the defaults into the tool. Registration happens last, so no
     * callback can fire before the fields are set.
     */
    public boolean loadModule()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setDither(true);
        appInstance = AppContext.getInstance();
        appContext = appInstance.getApplicationContext();
        readerManager = appInstance.getReader();
        propertyBar = readerManager.getMainFrame().getPropertyBar();
        // Claims the shared property bar at load; showToolbarItems claims it again on each colour
        // click.
        propertyBar.setPropertyChangeListener(this);

        textToolHandler = new TextAnnotHandler(this);
        annotProperties = new TextToolHandler();
        // Links the editing handler to the creation tool, so that both sides work on the same
        // TextToolHandler instance.
        textToolHandler.setToolHandler(annotProperties);
        loadResources();

        readerManager.getToolManager().registerAnnotHandler(textToolHandler);
        readerManager.getToolManager().registerTool(annotProperties);
        readerManager.registerPageChangeListener(annotStateListener);
        readerManager.registerActivityListener(activityListener);
        readerManager.registerLifecycleListener(lifecycleListener);
        AppContext.getInstance().getEventManager().addDocChangeListener(documentChangeListener);
        AppContext.getInstance().getEventManager().addDocumentStateListener(docEventListener);
        addNoteToolbarItem();
        prepareCreateState();
        return true;
    }

    /**
     * The toolbar button and the more-bar entry both just make the creation tool current; the
     * create toolbar then appears through documentChangeListener.
     */
    private void addNoteToolbarItem() {
        BaseItemImpl noteButton = new BaseItemImpl(appContext);
        noteButton.setText(R.string.annot_text_note);
        noteItem = noteButton;
        noteItem.setTag(ToolTags.TAG_NOTE);
        noteItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,"mt_iv_note_selector", R.drawable._30500_mt_iv_note_selector));
        noteItem.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(),"COMMENT_NOTE");
                readerManager.getToolManager().setCurrentTool(annotProperties);
            }
        });
        readerManager.getMainFrame().getAnnotToolbar().addItem(noteItem,TB_Position.Position_CENTER);
        readerManager.getMainFrame().getMoreBar().registerItem(new MoreItemCallback(){
            public void onItemClick(int tag) {
                StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(),"MORE_NOTE");
                readerManager.getToolManager().setCurrentTool(annotProperties);
            }

            @Override
            public int getItemType() {
                // Type 4 is the slot the more bar uses to place and identify this entry.
                return 4;
            }
        });
    }

    /**
     * Reads the saved defaults. A stored 0 counts as "not set": colour falls back to the first
     * palette entry, opacity to the last (highest) entry, and icon type to 1. This means a real
     * saved value of 0 can never survive a restart.
     */
    private void loadResources()
    {
        iconNameResIds = new int[] { 
                AppResource.getResourceId(AppResource.R2.string, "annot_text_comment", R.string.annot_text_comment),
                AppResource.getResourceId(AppResource.R2.string, "annot_text_key", R.string.annot_text_key),
                AppResource.getResourceId(AppResource.R2.string, "annot_text_note", R.string.annot_text_note),
                AppResource.getResourceId(AppResource.R2.string, "annot_text_help", R.string.annot_text_help),
                AppResource.getResourceId(AppResource.R2.string, "annot_text_newparagraph", R.string.annot_text_newparagraph),
                AppResource.getResourceId(AppResource.R2.string, "annot_text_paragraph", R.string.annot_text_paragraph),
                AppResource.getResourceId(AppResource.R2.string, "annot_text_insert", R.string.annot_text_insert)
        };

        colorValues = PropertyBar.COLORS;
        opacityValues = PropertyBar.OPACITIES;
        // Each key falls back to 0 when it is missing, which sends it through the default
        // substitution below.
        color = appInstance.getPreferences().getInt(PreferenceNames.APP_PREFERENCES, "App.Annnotation.TextModule.Color", 0);
        opacity = appInstance.getPreferences().getInt(PreferenceNames.APP_PREFERENCES, "App.Annnotation.TextModule.Opacity", 0);
        iconType = appInstance.getPreferences().getInt(PreferenceNames.APP_PREFERENCES, "App.Annnotation.TextModule.IconType", 0);
        if (color == 0)
        {
            color = colorValues[0];
        }
        if (opacity == 0)
        {
            opacity = opacityValues[opacityValues.length - 1];
        }
        if (iconType == 0)
        {
            iconType = 1;
        }

        annotProperties.setColor(color);
        annotProperties.setOpacity(opacity);
        annotProperties.setIconType(iconType);

        // The same 32dp square is used for both passes of every icon, so the fill and the outline
        // line up exactly.
        Rect noteRect = new Rect(0, 0, toPixels(32), toPixels(32));
        iconDrawables = new ArrayList<BitmapDrawable>();
        // Draws icon types 1 to 7, giving 7 bitmaps. Each one gets a yellow fill first and then a
        // 1dp outline in RGB(91,91,163) on top, using the same path.
        for (int i = 1; i < 8; i++)
        {
            Bitmap bitmap = Bitmap.createBitmap(toPixels(32), toPixels(32), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            BitmapDrawable bmpDrawable = new BitmapDrawable(bitmap);
            // paint is shared between loop passes, so style, colour and width are set again each
            // time, before each draw.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.YELLOW);
            canvas.drawPath(TextIconUtil.getIconPath(i, PdfUtil.rectToRectF(noteRect)), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(toPixels(1));
            paint.setARGB(0xFF, 91, 91, 163);
            canvas.drawPath(TextIconUtil.getIconPath(i, PdfUtil.rectToRectF(noteRect)), paint);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            iconDrawables.add(bmpDrawable);
        }
    }

    /**
     * Removes the handler, tool and listeners that loadModule registered, then logs the final
     * defaults, the same way onPaused does.
     */
    public boolean unloadModule()
    {
        readerManager.getToolManager().unregisterAnnotHandler(textToolHandler);
        readerManager.getToolManager().unregisterTool(annotProperties);
        readerManager.unregisterPageChangeListener(annotStateListener);
        readerManager.unregisterActivityListener(activityListener);
        readerManager.unregisterLifecycleListener(lifecycleListener);
        AppContext.getInstance().getEventManager().removeDocChangeListener(documentChangeListener);
        AppContext.getInstance().getEventManager().removeDocumentStateListener(docEventListener);
        ActionLogger.logAnnotSetting("TextModule", "Color", color);
        ActionLogger.logAnnotSetting("TextModule", "Opacity", opacity);
        ActionLogger.logAnnotSetting("TextModule", "IconType", iconType);
        return true;
    }

    private ActivityListener activityListener = new ActivityAdapter()
    {
        // Returns false only while the creation tool is current, which lets the menu be vetoed
        // during note placement.
        public boolean onPrepareOptionsMenu(Activity activity)
        {
            if (readerManager.getToolManager().getCurrentTool() != annotProperties)
            {
                return true;
            }
            return false;
        }

        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
        {
        }

        // Back is consumed in two cases only. The first is while placing notes, where it drops the
        // creation tool. The second is while a text note is selected, where it deselects the note
        // and calls changeState(1). Held-key repeats (repeat count > 0) are ignored, so one press
        // leaves only one level.
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
                if (readerManager.getToolManager().getCurrentTool() == annotProperties)
                {
                    readerManager.getToolManager().setCurrentTool(null);
                    return true;
                }
                else
                {
                    if (readerManager.getToolManager().getCurrentAnnotHandler() == textToolHandler)
                    {
                        readerManager.getDocViewer().getDocument().setCurrentAnnot(null, true);
                        readerManager.changeState(1);
                        return true;
                    }
                }
            }
            return false;
        }

        public void onConfigurationChanged(Activity activity, Configuration newConfig)
        {
        }

        public void onLanguageChanged(Activity activity)
        {
        }

        public void onUserInteraction(Activity activity)
        {
        }
    };

    // Lifecycle callback
    private LifecycleListener lifecycleListener = new LifecycleAdapter()
    {

        // Logs the current defaults each time the activity pauses, so the latest values are
        // recorded even if unloadModule never runs.
        public void onPaused(Activity activity)
        {
            ActionLogger.logAnnotSetting("TextModule", "Color", color);
            ActionLogger.logAnnotSetting("TextModule", "Opacity", opacity);
            ActionLogger.logAnnotSetting("TextModule", "IconType", iconType);
        }

        public void onResumed(Activity activity)
        {
        }

        public void onDestroyed(Activity activity)
        {
        }

        public void onSaveInstanceState(Activity activity, Bundle outState)
        {
        }
    };

    /** The colour item's place in the document view's coordinates, where the property bar takes its anchor. */
    private RectF colorItemRect()
    {
        Rect rect = new Rect();
        colorItem.getContentView().getGlobalVisibleRect(rect);
        int[] origin = new int[2];
        readerManager.getDocView().getContainer().getLocationInWindow(origin);
        rect.offset(-origin[0], -origin[1]);
        return new RectF(rect);
    }

    /**
     * Rebuilds the create toolbar from scratch. removeAllItems drops the items of whichever tool
     * used it before. The order of addItem calls at the end sets the button order: colour, more,
     * OK, continuous.
     */
    public void showToolbarItems()
    {
        readerManager.getMainFrame().getCreateToolbar().removeAllItems();

        colorItem = new ColorToolbarItemImpl(appContext)
        {
            // When the toolbar lays out again (for example after rotation), the open property bar
            // is moved to follow the colour item, but only while this module's tool is current.
            public void onItemLayout(int l, int t, int r, int b)
            {
                super.onItemLayout(l, t, r, b);
                if (readerManager.getToolManager().getCurrentTool() == annotProperties)
                {
                    if (propertyBar.isShowing())
                    {
                        propertyBar.update(colorItemRect());
                    }
                }
            }
        };
        colorItem.setTag(ToolTags.TAG_PROPERTY);
        colorItem.setColor(color);
        colorItem.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Copies the shared palette so that replacing slot 0 with the saved custom colour
                // does not change PropertyBar.COLORS for other modules. If no custom colour is
                // saved, slot 0 keeps its palette value.
                int[] tmpColors = new int[PropertyBar.COLORS.length];
                System.arraycopy(PropertyBar.COLORS, 0, tmpColors, 0, tmpColors.length);
                tmpColors[0] = ActionLogger.getInt("Text","CUSTOMCOLOR",PropertyBar.COLORS[0]);
                propertyBar.setColors(tmpColors);
                // These are loaded before show so that the bar opens on the current defaults: 1 is
                // colour, 2 is opacity and 64 is icon type.
                propertyBar.setProperty(1L, color);
                propertyBar.setProperty(2L, opacity);
                propertyBar.setProperty(64L, iconType);
                propertyBar.setPropertyChangeListener(TextAnnotModule.this);
                propertyBar.setArrowVisible(true);
                // color, opacity and icon type
                propertyBar.setProperties(67L);
                propertyBar.show(colorItemRect(), true);
            }
        });


        // Same idea as the colour item, but the more bar is anchored to the raw global rect with
        // no container offset.
        moreItem = new ToolbarButton(appContext)
        {
            public void onItemLayout(int l, int t, int r, int b) {
                super.onItemLayout(l, t, r, b);
                if (readerManager.getToolManager().getCurrentTool() == annotProperties){
                    if (AppContext.getInstance().getReader().getMainFrame().getMoreBar().isShowing()) {
                        Rect rect = new Rect();
                        moreItem.getContentView().getGlobalVisibleRect(rect);
                        AppContext.getInstance().getReader().getMainFrame().getMoreBar().update(new RectF(rect));
                    }
                }
            }
        };
        moreItem.setTag(ToolTags.TAG_MORE);
        moreItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,"mt_more_selector", R.drawable._30500_mt_more_selector));
        moreItem.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Rect rect = new Rect();
                moreItem.getContentView().getGlobalVisibleRect(rect);
                AppContext.getInstance().getReader().getMainFrame().getMoreBar().show(new RectF(rect),true);
            }
        });

        okItem = new ToolbarButton(appContext);
        okItem.setTag(ToolTags.TAG_OK);
        okItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,"rd_annot_create_ok_selector", R.drawable._30500_rd_annot_create_ok_selector));
        okItem.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                readerManager.getToolManager().setCurrentTool(null);
            }
        });

        continuousItem = new ToolbarButton(appContext);
        continuousItem.setTag(ToolTags.TAG_CONTINUOUS);
        // The continuous flag is stored per module name, so it is read again here each time the
        // toolbar is rebuilt, and the matching icon is chosen.
        annotProperties.setContinuousCreate(AppContext.getInstance().getAnnotConfig().getContinuousCreate(getName(), false));
        if (annotProperties.isContinuousCreate())
        {
            continuousItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,"rd_annot_create_continuously_true_selector",R.drawable._30500_rd_annot_create_continuously_true_selector));
        }
        else
        {
            continuousItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,"rd_annot_create_continuously_false_selector", R.drawable._30500_rd_annot_create_continuously_false_selector));
        }
        continuousItem.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Rapid repeated taps are dropped, so a double tap cannot flip the flag twice.
                if ( !CommonUtil.isFastClick() )
                {
                    // Each branch flips the flag, saves it under this module's name, and swaps the
                    // icon to match, so the stored value, the tool and the button never disagree.
                    if (annotProperties.isContinuousCreate())
                    {
                        annotProperties.setContinuousCreate(false);
                        AppContext.getInstance().getAnnotConfig().setContinuousCreate(getName(), annotProperties.isContinuousCreate());
                        continuousItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,"rd_annot_create_continuously_false_selector", R.drawable._30500_rd_annot_create_continuously_false_selector));
                    }
                    else
                    {
                        annotProperties.setContinuousCreate(true);
                        AppContext.getInstance().getAnnotConfig().setContinuousCreate(getName(), annotProperties.isContinuousCreate());
                        continuousItem.setImageResource(AppResource.getResourceId(AppResource.R2.drawable,"rd_annot_create_continuously_true_selector", R.drawable._30500_rd_annot_create_continuously_true_selector));
                    }
                    ActionLogger.logContinuousCreate(annotProperties.isContinuousCreate());
                }
            }
        });
        readerManager.getMainFrame().getCreateToolbar().addItem(colorItem, TB_Position.Position_CENTER);
        readerManager.getMainFrame().getCreateToolbar().addItem(moreItem, TB_Position.Position_CENTER);
        readerManager.getMainFrame().getCreateToolbar().addItem(okItem, TB_Position.Position_CENTER);
        readerManager.getMainFrame().getCreateToolbar().addItem(continuousItem, TB_Position.Position_CENTER);
    }

    private void prepareCreateState()
    {

    }

    private void resetCreateState()
    {

    }

    /**
     * Must only run while a text note is selected, since it casts the current annotation to
     * TA_Annot. The stored colour is given full alpha by OR-ing 0xFF000000, and then its red and
     * blue channels are swapped for the app's colour format. An icon type of 0 is read as 1, the
     * same fallback loadResources uses.
     */
    private void syncFromAnnot()
    {
        tempColor = PdfUtil.swapRedBlue(readerManager.getDocViewer().getDocument().getCurrentAnnot().getColor() | 0xFF000000);
        tempOpacity = readerManager.getDocViewer().getDocument().getCurrentAnnot().getOpacity();
        if (((TA_Annot)readerManager.getDocViewer().getDocument().getCurrentAnnot()).getIconType() == 0)
        {
            tempIconType = 1;
        }
        else
        {
            tempIconType = ((TA_Annot)readerManager.getDocViewer().getDocument().getCurrentAnnot()).getIconType();
        }
        // The note's values become the defaults only when apply-to-default is on; otherwise they
        // stay in the temp fields.
        if (appInstance.getAnnotConfig().isApplyToDefault())
        {
            color = tempColor;
            opacity = tempOpacity;
            iconType = tempIconType;
            annotProperties.setColor(color);
            annotProperties.setOpacity(opacity);
            annotProperties.setIconType(iconType);
        }

        if (!appInstance.getDisplay().isPad())
        {
        }
    }

    /**
     * On each tool change the UI is refreshed for whichever side of this module became active. The
     * creation tool gets a rebuilt toolbar, and a selected text note has its values pulled in.
     */
    private AnnotChangeListener documentChangeListener = new AnnotChangeListener()
    {
        public void onDocChange(Tool oldTool, Tool newTool)
        {
            if (readerManager.getDocViewer().getDocument() != null)
            {
                if (!readerManager.getDocViewer().getDocument().canAddAnnot())
                {
                }
                if (readerManager.getToolManager().getCurrentTool() == annotProperties)
                {
                    resetCreateState();
                    showToolbarItems();
                }
                else if (readerManager.getToolManager().getCurrentAnnotHandler() == textToolHandler)
                {
                    syncFromAnnot();
                }
            }
        }
    };

    DocumentListener docEventListener = new DocumentStateAdapter()
    {
        public void onDocModified(DM_Document document, int totalPageCount, int errCode)
        {
        }

        public void onDocWillOpen(DocumentSource documentSource)
        {
        }

        // Disables the note button as soon as a document whose descriptor page is 3 opens.
        // noteItem is checked because this listener is registered in loadModule before
        // addNoteToolbarItem creates the button.
        public void onDocumentOpened(DM_Document document, int errCode, int totalPageCount)
        {
            if (document != null && document.getFileDescriptor().page == 3) {
                if (noteItem != null) {
                    noteItem.setEnable(false);
                }
            }
        }

        public void onDocWillClose(DM_Document document)
        {
        }
    };

    /**
     * 1 and 128 both carry a colour; 128 also saves the value as the custom colour that the next
     * colour click puts in slot 0. The two checks are independent `if`s rather than an else-chain,
     * so one change can reach both the defaults and a selected note. Each type follows the same
     * rule: while creating, change the defaults; while editing, change the note, and change the
     * defaults only under apply-to-default.
     */
    public void onValueChanged(long subPropertyType, int value)
    {
        if (subPropertyType == 1L || subPropertyType == 128L)
        {
            if (readerManager.getToolManager().getCurrentTool() == annotProperties)
            {
                color = value;
                annotProperties.setColor(value);
                colorItem.setColor(color);
                if (subPropertyType == 128L){
                    ActionLogger.putInt("Text","CUSTOMCOLOR",value);
                }
            }
            if (readerManager.getToolManager().getCurrentAnnotHandler() == textToolHandler)
            {
                textToolHandler.setColor(value);
                if (appInstance.getAnnotConfig().isApplyToDefault())
                {
                    color = value;
                    annotProperties.setColor(value);
                    // colorItem may still be null here, because a note can be edited before
                    // showToolbarItems has ever built the creation toolbar.
                    if (colorItem != null)
                    {
                        colorItem.setColor(color);
                    }
                    if (subPropertyType == 128L){
                        ActionLogger.putInt("Text","CUSTOMCOLOR",value);
                    }
                }
                else
                {
                    tempColor = value;
                }
            }
        }
        else if (subPropertyType == 2L)
        {
            // Opacity is not shown on any toolbar item, so only the stored default and the tool
            // are updated.
            if (readerManager.getToolManager().getCurrentTool() == annotProperties)
            {
                opacity = value;
                annotProperties.setOpacity(value);
            }
            if (readerManager.getToolManager().getCurrentAnnotHandler() == textToolHandler)
            {
                textToolHandler.setOpacity(value);
                if (appInstance.getAnnotConfig().isApplyToDefault())
                {
                    opacity = value;
                    annotProperties.setOpacity(value);
                }
                else
                {
                    tempOpacity = value;
                }
            }
        }
        else if (subPropertyType == 64L)
        {
            // Icon type follows the same pattern as opacity: the default and tool while creating,
            // the note and optionally the default while editing.
            if (readerManager.getToolManager().getCurrentTool() == annotProperties)
            {
                iconType = value;
                annotProperties.setIconType(value);
            }
            if (readerManager.getToolManager().getCurrentAnnotHandler() == textToolHandler)
            {
                textToolHandler.setIconType(value);
                if (appInstance.getAnnotConfig().isApplyToDefault())
                {
                    iconType = value;
                    annotProperties.setIconType(value);
                }
                else
                {
                    tempIconType = value;
                }
            }
        }
    }

    public void onValueChanged(long subPropertyType, float value)
    {
    }

    public void onValueChanged(long id, String text)
    {
    }

    /**
     * Delegates to the display's dp2px, so sizes scale with screen density; all icon sizes and
     * stroke widths here go through it.
     */
    private int toPixels(int dpValue)
    {
        return appInstance.getDisplay().dp2px(dpValue);
    }
}
