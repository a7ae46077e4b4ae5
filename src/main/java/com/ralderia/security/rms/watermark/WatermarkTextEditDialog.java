/*
 * Shows a dialog for typing a watermark's text, then computes the text's bounds on the page and
 * hands the item to a result listener. With a target point the watermark is new: its grid position
 * is derived from which third of the page the point falls in. Without one, an existing item is
 * edited, and its anchor is taken from its current bounds and stored position. On OK,
 * layoutWatermark picks a wrapping width from the anchor's column and measures the text with a
 * paint sized through the renderer. It then places the bounds around the anchor by the position's
 * row and column. A second constructor does the same layout and reports at once, without using any
 * of the dialog's views.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.ShareTheme;
import com.ralderia.view.dialog.BaseDialog;

import java.util.Timer;
import java.util.TimerTask;

public class WatermarkTextEditDialog extends BaseDialog
{
    private EditText editText;
    private float pageWidth;
    private float pageHeight;
    private TextView textView;
    private TextPaint textPaint;
    /**
     * Point the bounds are aligned to; whether it marks a corner, an edge middle or the centre
     * depends on the item's position (column position / 3, row position % 3).
     */
    private PointF anchor;
    private WatermarkItem watermark;
    private WatermarkRenderer pageRegion;
    private Button okButton;
    private Button cancelButton;
    private View dynamicTextButton;

    private EditResultListener listener;
    private TextWatcher textWatcher;
    /**
     * Grid column and row last found by updateSlots; the item's position is set to horizontalSlot
     * * 3 + verticalSlot.
     */
    int horizontalSlot = 0;
    int verticalSlot = 0;
        
    /**
     * A non-null targetAnchor creates a new watermark at that point; null edits the existing item
     * in place.
     */
    public WatermarkTextEditDialog(Context context, PointF targetAnchor, WatermarkItem watermarkItem,
            WatermarkRenderer generatorView, float pageWidth, float pageHeight,
            EditResultListener listener)
    {
        super(context, AppResource.getResourceId(AppResource.R2.layout, "_50000_rms_create_edit_watermark_dialog",R.layout._50000_rms_create_edit_watermark_dialog), ShareTheme.getTheme(),
                AppContext.getInstance().getDisplayInfo().getDialogParams());
        editText = (EditText) contentView.findViewById(R.id.fx_dialog_edittext);
        textView = (TextView) contentView.findViewById(R.id.fx_dialog_textview);
        if (AppContext.getInstance().getDisplayInfo().isPad()){
            applyMargins();
        }
        okButton = (Button) contentView.findViewById(R.id.fx_dialog_ok);

        cancelButton = (Button) contentView.findViewById(R.id.fx_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dynamicTextButton = contentView.findViewById(R.id.rms_dynamic_text_img);
        
        textView.setVisibility(View.VISIBLE);
        editText.setVisibility(View.VISIBLE);
        // The box may grow to three fifths of the shorter screen side; for a 1080 by 1920 screen
        // that is 1080 * 3 / 5 = 648 px.
        editText.setMaxHeight(Math.min(AppContext.getInstance().getDisplayInfo().getScreenWidth(),
                AppContext.getInstance().getDisplayInfo().getScreenHeight()) * 3 / 5);
        anchor = computeAnchor(targetAnchor, watermarkItem);
        this.watermark = watermarkItem;
        this.pageRegion = generatorView;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        // Only a new watermark takes its position from where it is placed; an edited one keeps its
        // stored position.
        if (targetAnchor != null)
        {
            updateSlots(anchor, this.pageWidth, this.pageHeight, this.watermark);
        }
        this.listener = listener;
        // Edit mode shows the current text with the cursor at its end.
        if(targetAnchor == null){
            this.setTitle(AppResource.getStringByName("rms_template_edit_watermark_text_title", R.string.rms_template_edit_watermark_text_title));
            editText.setText(this.watermark.getText());
            editText.setSelection(editText.length());
        }else{
            this.setTitle(AppResource.getStringByName("rms_template_create_watermark_text_title", R.string.rms_template_create_watermark_text_title));
        }
        // OK is enabled only while the field holds text that CommonUtil.isEmpty rejects as empty.
        textWatcher = new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
                if (editText.getText() != null)
                {
                    if (!CommonUtil.isEmpty(editText.getText().toString()))
                    {
                        okButton.setEnabled(true);
                    }
                    else
                    {
                        okButton.setEnabled(false);
                    }
                }
                else
                {
                    okButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };
        okButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Bounds are computed before onResult, so the listener gets the item with its new
                // text and matching bounds. Cancel dismisses without calling the listener.
                watermark.setText(editText.getText().toString());
                layoutWatermark(watermark);
                listener.onResult(watermark);
                dismissDialog();
            }
        });
        // Opens a picker whose chosen tag is put into the text at the cursor.
        dynamicTextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DynamicTextDialog dynamicTextDialog = new DynamicTextDialog(AppContext.getInstance().getActivity());
                dynamicTextDialog.setListener(new DynamicTextSelectedListener()
                {
                    @Override
                    public void onTextSelected(String tag)
                    {
                        int selectionIndex = editText.getSelectionStart();
                        // With no cursor, no editable text, or the cursor at or past the end, the
                        // tag is appended; otherwise it is inserted at the cursor.
                        if (selectionIndex < 0 || editText.getEditableText() == null
                                || selectionIndex >= editText.getEditableText().length())
                        {
                            editText.append(tag);
                        }
                        else
                        {
                            editText.getEditableText().insert(selectionIndex, tag);

                        }
                    }
                });
                dynamicTextDialog.show();
            }
        });

        editText.addTextChangedListener(textWatcher);
        // OK starts disabled; only a later text change that leaves non-empty text enables it.
        okButton.setEnabled(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
    
    /**
     * Uses a different layout and none of the dialog's views. It stores fontName as the watermark
     * text, lays it out and calls onResult within the constructor.
     */
    public WatermarkTextEditDialog(Context context, PointF targetAnchor, WatermarkItem watermarkItem,
            String fontName, WatermarkRenderer pageRegion, float pageWidth, float pageHeight,
            EditResultListener listener)
    {
        super(context, AppResource.getResourceId(AppResource.R2.layout, "fx_dialog_tv_edittext",R.layout._30500_fx_dialog_tv_edittext), ShareTheme.getTheme(),
                AppContext.getInstance().getDisplayInfo().getDialogParams());
        anchor = computeAnchor(targetAnchor, watermarkItem);
        this.watermark = watermarkItem;
        this.pageRegion = pageRegion;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        if (targetAnchor != null)
        {
            updateSlots(anchor, this.pageWidth, this.pageHeight, this.watermark);
        }
        this.listener = listener;
        this.watermark.setText(fontName);
        layoutWatermark(this.watermark);
        this.listener.onResult(this.watermark);
    }

    /**
     * A given point is copied into a new PointF. Otherwise the anchor is the point of the current
     * bounds named by the position: the column picks left, centerX or right, and the row picks
     * top, centerY or bottom. For example, position 5 gives (centerX, bottom). Values outside 0..8
     * use the top left.
     */
    private PointF computeAnchor(PointF targetAnchor, WatermarkItem watermarkItem)
    {
        PointF anchor;
        if (targetAnchor != null)
        {
            anchor = new PointF(targetAnchor.x, targetAnchor.y);
        }
        else
        {
            switch (watermarkItem.getPosition())
            {
                case 0:
                    anchor = new PointF(watermarkItem.getBounds().left,
                            watermarkItem.getBounds().top);
                    break;
                case 1:
                    anchor = new PointF(watermarkItem.getBounds().left,
                            watermarkItem.getBounds().centerY());
                    break;
                case 2:
                    anchor = new PointF(watermarkItem.getBounds().left,
                            watermarkItem.getBounds().bottom);
                    break;
                case 3:
                    anchor = new PointF(watermarkItem.getBounds().centerX(),
                            watermarkItem.getBounds().top);
                    break;
                case 4:
                    anchor = new PointF(watermarkItem.getBounds().centerX(),
                            watermarkItem.getBounds().centerY());
                    break;
                case 5:
                    anchor = new PointF(watermarkItem.getBounds().centerX(),
                            watermarkItem.getBounds().bottom);
                    break;
                case 6:
                    anchor = new PointF(watermarkItem.getBounds().right,
                            watermarkItem.getBounds().top);
                    break;
                case 7:
                    anchor = new PointF(watermarkItem.getBounds().right,
                            watermarkItem.getBounds().centerY());
                    break;
                case 8:
                    anchor = new PointF(watermarkItem.getBounds().right,
                            watermarkItem.getBounds().bottom);
                    break;
                default:
                    anchor = new PointF(watermarkItem.getBounds().left,
                            watermarkItem.getBounds().top);
                    break;
            }
        }
        return anchor;
    }

    /**
     * First chooses how wide the text may wrap, then lays it out and takes the widest line and the
     * total height. Last, it builds bounds whose alignment to the anchor follows the position, and
     * stores them on the item.
     */
    private void layoutWatermark(WatermarkItem watermarkItem)
    {
        int layoutWidth;
        // Left column: room from the anchor to the right page edge. Right column: room from the
        // left edge to the anchor. Centre column: twice the distance to the nearer edge, so the
        // text can spread evenly both ways. With pageWidth 600 and anchor.x 200, that is 200 * 2 =
        // 400.
        switch (watermarkItem.getPosition() / 3)
        {
            case 0:
                layoutWidth = (int) (pageWidth - anchor.x);
                break;
            case 1:
                if (anchor.x < pageWidth / 2.0f)
                {
                    // The cast binds before the multiply, so the coordinate is truncated first:
                    // 200.7 gives 200 * 2 = 400.
                    layoutWidth = (int) anchor.x * 2;
                }
                else if (anchor.x > pageWidth / 2.0f)
                {
                    layoutWidth = (int) (pageWidth - anchor.x) * 2;
                }
                else
                {
                    layoutWidth = (int) pageWidth;
                }
                break;
            case 2:
                layoutWidth = (int) anchor.x;
                break;
            default:
                layoutWidth = (int) (pageWidth - anchor.x);
                break;
        }
        // The paint must be ready before any layout, since its size decides where lines wrap.
        setupPaint(watermarkItem, layoutWidth);

        float textLayoutWidth = 0.0f;

        DynamicLayout layout;

        DynamicLayout dynamicLayout;
        // With a placeholder, a first layout at the renderer's bounds width only counts lines. A
        // second layout is then made that many times wider; for example 3 lines at 300 wide give a
        // 900-wide layout, and that one is measured. Plain text wraps at layoutWidth.
        if (WatermarkRenderer.hasPlaceholder(watermarkItem.getText()))
        {
            double width = pageRegion.getBounds().width();
            dynamicLayout = new DynamicLayout(watermarkItem.getDisplayText(), textPaint,
                    (int) Math.ceil(width),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            layout = new DynamicLayout(watermarkItem.getDisplayText(), textPaint,
                    (int) Math.ceil(dynamicLayout.getLineCount() * width),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        }
        else
        {
            dynamicLayout = new DynamicLayout(watermarkItem.getDisplayText(), textPaint,
                    layoutWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            layout = dynamicLayout;
        }

        // The bounds width is the widest laid-out line, not the wrap width, so short text gets
        // tight bounds.
        for (int i = 0; i < layout.getLineCount(); i++)
        {
            textLayoutWidth = Math.max(textLayoutWidth, layout.getLineWidth(i));
        }

        RectF rect = new RectF();

        // The column decides whether the anchor is the left edge, the middle or the right edge,
        // and the row decides top, middle or bottom. For position 4 with anchor (300, 400), width
        // 200 and height 50, the bounds are (200, 375, 400, 425).
        switch (watermarkItem.getPosition())
        {
            case 0:
                rect.set(anchor.x, anchor.y, textLayoutWidth + anchor.x,
                        layout.getHeight() + anchor.y);
                break;
            case 1:
                rect.set(anchor.x, anchor.y - layout.getHeight() / 2.0f,
                        textLayoutWidth + anchor.x, layout.getHeight() / 2.0f + anchor.y);
                break;
            case 2:
                rect.set(anchor.x, anchor.y - layout.getHeight(), textLayoutWidth + anchor.x,
                        anchor.y);
                break;
            case 3:
                rect.set(anchor.x - textLayoutWidth / 2, anchor.y,
                        textLayoutWidth / 2 + anchor.x, layout.getHeight() + anchor.y);
                break;
            case 4:
                rect.set(anchor.x - textLayoutWidth / 2, anchor.y - layout.getHeight() / 2.0f,
                        textLayoutWidth / 2 + anchor.x, layout.getHeight() / 2.0f + anchor.y);
                break;
            case 5:
                rect.set(anchor.x - textLayoutWidth / 2, anchor.y - layout.getHeight(),
                        textLayoutWidth / 2 + anchor.x, anchor.y);
                break;
            case 6:
                rect.set(anchor.x - textLayoutWidth, anchor.y, anchor.x,
                        layout.getHeight() + anchor.y);
                break;
            case 7:
                rect.set(anchor.x - textLayoutWidth, anchor.y - layout.getHeight() / 2.0f,
                        anchor.x, layout.getHeight() / 2.0f + anchor.y);
                break;
            case 8:
                rect.set(anchor.x - textLayoutWidth, anchor.y - layout.getHeight(), anchor.x,
                        anchor.y);
                break;
            default:
                rect.set(anchor.x, anchor.y, textLayoutWidth + anchor.x,
                        layout.getHeight() + anchor.y);
                break;
        }
        watermarkItem.setBounds(rect);
    }

    /**
     * Builds a new black, anti-aliased stroke paint on every call, with the font applied by the
     * renderer. fitFontSize is called with the item's max size and the wrap width before the size
     * is read back from the item, so the layout measures with whatever size that call leaves on
     * it.
     */
    private void setupPaint(WatermarkItem watermarkItem, int layoutWidth)
    {
        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.BLACK);
        pageRegion.applyTypeface(textPaint, watermarkItem.getFontName());
        pageRegion.fitFontSize(watermarkItem, watermarkItem.getMaxSize(),
                layoutWidth);
        textPaint.setTextSize(watermarkItem.getTextSize());
    }

    /**
     * Splits the page into thirds on each axis. A point exactly on a one-third or two-thirds line
     * counts as the middle slot. With a 600 by 900 page and anchor (500, 100): 500 > 400 gives
     * column 2, 100 < 300 gives row 0, so the position is 2 * 3 + 0 = 6.
     */
    private void updateSlots(PointF anchor, float pageWidth, float pageHeight,
            WatermarkItem watermarkItem)
    {
        if (anchor.x < pageWidth / 3.0)
        {
            horizontalSlot = 0;
        }
        else if (anchor.x > pageWidth * 2.0f / 3.0)
        {
            horizontalSlot = 2;
        }
        else
        {
            horizontalSlot = 1;
        }
        if (anchor.y < pageHeight / 3.0)
        {
            verticalSlot = 0;
        }
        else if (anchor.y > pageHeight * 2.0f / 3.0)
        {
            verticalSlot = 2;
        }
        else
        {
            verticalSlot = 1;
        }
        watermarkItem.setPosition(horizontalSlot * 3 + verticalSlot);
    }
    
    /**
     * Tablets only: puts 24 dp side margins on the root layout, the label and the edit box. The
     * casts assume LinearLayout parameters, and any exception is caught so the dialog still opens.
     */
    private void applyMargins(){
        try{
            ((LinearLayout.LayoutParams) rootLayout.getLayoutParams()).leftMargin=AppContext.getInstance().getDisplayInfo().dpToPx(24.0f);
            ((LinearLayout.LayoutParams) rootLayout.getLayoutParams()).rightMargin=AppContext.getInstance().getDisplayInfo().dpToPx(24.0f);
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin=AppContext.getInstance().getDisplayInfo().dpToPx(24.0f);
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).rightMargin=AppContext.getInstance().getDisplayInfo().dpToPx(24.0f);
            ((LinearLayout.LayoutParams) editText.getLayoutParams()).leftMargin=AppContext.getInstance().getDisplayInfo().dpToPx(24.0f);
            ((LinearLayout.LayoutParams) editText.getLayoutParams()).rightMargin=AppContext.getInstance().getDisplayInfo().dpToPx(24.0f);
        }catch (Exception e){
            LogUtil.logError("Exception","报错啦1！！！" + getClass() + e.getMessage());
            // Logs the exception's message, or a fixed text when the message is null.
            if(e.getMessage()!=null){
                AppLogger.error("UITextEditDialog",e.getMessage());
            }else{
                AppLogger.error("UITextEditDialog", "usePadDimes_has_an_error");
            }
        }

    }

    @Override
    public void onShow()
    {
        // Right and left button selectors are set before the base class shows the dialog.
        okButton.setBackgroundResource(AppResource.getResourceId(AppResource.R2.drawable, "dialog_right_button_background_selector",R.drawable._30500_dialog_right_button_background_selector));
        cancelButton.setBackgroundResource(AppResource.getResourceId(AppResource.R2.drawable, "dialog_left_button_background_selector",R.drawable._30500_dialog_left_button_background_selector));
        // Below API level 11 the two selectors are swapped between the buttons.
        if(Build.VERSION.SDK_INT < 11){
            okButton.setBackgroundResource(AppResource.getResourceId(AppResource.R2.drawable, "dialog_left_button_background_selector",R.drawable._30500_dialog_left_button_background_selector));
            cancelButton.setBackgroundResource(AppResource.getResourceId(AppResource.R2.drawable, "dialog_right_button_background_selector",R.drawable._30500_dialog_right_button_background_selector));
        }
        super.onShow();
        // Focus is requested before the keyboard is asked for, so the input goes to the edit box.
        editText.requestFocus();
        showSoftKeyboard(editText);
    }
    /**
     * Asks for the soft keyboard once, 100 ms later, from the Timer's own background thread.
     */
    private void showSoftKeyboard(final EditText editText) {
        // show the system soft keyboard after a short delay
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run makes this the timer's last task, so its thread ends after
                // this one call.
                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        }, 100);
    }


}
