/*
 * Shows a dialog listing twelve localized labels for watermark placeholders. A tap hands the
 * listener the matching $...$ token and dismisses the dialog. The constructor finds the list view,
 * applies pad margins, sets the title, fills items, binds the adapter and click handler, and
 * finally caps the content height. The adapter and the click handler both depend on the order of
 * items: the label at position n must describe the token the switch in bindList sends for n. Taps
 * have no effect until a listener is set with setListener.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.ShareTheme;
import com.ralderia.view.dialog.BaseDialog;

import java.util.ArrayList;

public class DynamicTextDialog extends BaseDialog {
    /**
     * Row labels in display order. The adapter reads this list on every call. Its indexes are the
     * positions the click switch maps to tokens, so adding or reordering labels means changing
     * that switch too.
     */
    private ArrayList<String> items;
    /**
     * Null until setListener is called; while null, taps are ignored and the dialog stays open.
     */
    private DynamicTextSelectedListener listener;
    private ListView listView;

    public DynamicTextDialog(Context context) {
        super(context,
                AppResource
                        .getResourceId(
                                AppResource.R2.layout,
                                "_30700_screen_lock_dialog",
                                com.foxit.mobile.pdf.lite.R.layout._30700_screen_lock_dialog),
                ShareTheme.getTheme(), AppContext.getInstance().getDisplay().getDialogMode());

        // Uses contentView, the inherited view that the end of this constructor measures and
        // resizes.
        listView = (ListView) contentView.findViewById(AppResource.getResourceId(
                AppResource.R2.id, "rd_screen_lock_listview",
                com.foxit.mobile.pdf.lite.R.id.rd_screen_lock_listview));

        // Only pad displays get the extra side margins; phones keep the layout's own.
        if (AppContext.getInstance().getDisplay().isPad()) {
            applyPadMargins();
        }

        setTitle(AppResource.getStringByName("rms_watermark_dynamic_text_title", com.foxit.mobile.pdf.lite.R.string.rms_watermark_dynamic_text_title));

        // loadItems has to run before bindList. ListView.setAdapter asks the adapter for its
        // count, and getCount reads items, which stays null until this call.
        loadItems();
        bindList();

        // A measure spec of 0 is UNSPECIFIED with size 0, so the measured height is the natural
        // height of all rows. When it exceeds two thirds of the screen height, the content view's
        // layout height is set to that limit. On a 1920 px tall screen the limit is 1280 px:
        // content measuring 1500 px is set to 1280 px, while 1000 px content keeps its layout
        // height.
        this.contentView.measure(0, 0);
        if (this.contentView.getMeasuredHeight() > (AppContext.getInstance().getDisplay()
                .getScreenHeight()) * 2f / 3) {
            this.contentView.getLayoutParams().height = (int) ((AppContext.getInstance().getDisplay()
                    .getScreenHeight()) * 2f / 3);
        }
    }

    /**
     * Sets 24 dp left and right margins on rootLayout. The cast assumes its layout params are
     * LinearLayout.LayoutParams; if they are another type or null, the exception is caught and
     * logged and the margins stay unchanged.
     */
    private void applyPadMargins() {
        try {
            ((LinearLayout.LayoutParams) rootLayout
                    .getLayoutParams()).leftMargin = AppContext.getInstance().getDisplay().dp2px(24);
            ((LinearLayout.LayoutParams) rootLayout
                    .getLayoutParams()).rightMargin = AppContext.getInstance().getDisplay().dp2px(24);
        } catch (Exception e) {
            // Logs through both loggers. For AppLogger, an exception whose getMessage() is null
            // falls back to a fixed text.
            LogUtil.log("Exception",
                    "报错啦1！！！" + getClass() + e.getMessage());
            if (e.getMessage() != null)
                AppLogger.error("RMS_Template_Save_As_Dialog",
                        e.getMessage());
            else
                AppLogger.error("RMS_Template_Save_As_Dialog",
                        "usePadDimes_has_an_error");
        }
    }

    /**
     * Fills items with twelve labels in the order the click switch expects: 0 to 3 are content id,
     * title, author and current user; 4 to 7 are the date and its parts; 8 to 11 are the time and
     * its parts.
     */
    private void loadItems() {
        items = new ArrayList<String>();
        items.add(AppResource.getStringByName("rms_watermark_dynamic_text_content_id", com.foxit.mobile.pdf.lite.R.string.rms_watermark_dynamic_text_content_id));
        items.add(AppResource.getStringByName("rms_watermark_dynamic_text_document_title", com.foxit.mobile.pdf.lite.R.string.rms_watermark_dynamic_text_document_title));
        items.add(AppResource.getStringByName("rms_watermark_dynamic_text_author", com.foxit.mobile.pdf.lite.R.string.rms_watermark_dynamic_text_author));
        items.add(AppResource.getStringByName("rms_watermark_dynamic_text_current_user", com.foxit.mobile.pdf.lite.R.string.rms_watermark_dynamic_text_current_user));
        items.add(AppResource.getStringByName("rms_create_template_more_options_permissions_date", com.foxit.mobile.pdf.lite.R.string.rms_create_template_more_options_permissions_date));
        items.add(AppResource.getStringByName("rms_day", com.foxit.mobile.pdf.lite.R.string.rms_day));
        items.add(AppResource.getStringByName("rms_month", com.foxit.mobile.pdf.lite.R.string.rms_month));
        items.add(AppResource.getStringByName("rms_year", com.foxit.mobile.pdf.lite.R.string.rms_year));
        items.add(AppResource.getStringByName("rms_create_template_more_options_permissions_time", com.foxit.mobile.pdf.lite.R.string.rms_create_template_more_options_permissions_time));
        items.add(AppResource.getStringByName("rms_watermark_dynamic_text_hour", com.foxit.mobile.pdf.lite.R.string.rms_watermark_dynamic_text_hour));
        items.add(AppResource.getStringByName("rms_watermark_dynamic_text_minute", com.foxit.mobile.pdf.lite.R.string.rms_watermark_dynamic_text_minute));
        items.add(AppResource.getStringByName("rms_watermark_dynamic_text_second", com.foxit.mobile.pdf.lite.R.string.rms_watermark_dynamic_text_second));
    }

    /**
     * A field initializer, so it runs before the constructor body and the adapter already exists
     * when bindList is called. It reads items on each call rather than keeping a copy.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public Object getItem(int position) {
            // Returns the same label string the row shows.
            return getItemText(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public String getItemText(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; the click handler switches on position, not on the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list passes one in. Otherwise it inflates the item
            // layout once and caches its text view in a holder stored as the view's tag.
            DynamicTextViewHolder holder = null;
            if (null == convertView) {
                holder = new DynamicTextViewHolder();
                // Inflated with the application context and no parent, so the root layout
                // attributes of the item layout are not applied at this point.
                convertView = View
                        .inflate(
                                AppContext.getInstance().getApplicationContext(),
                                AppResource
                                        .getResourceId(
                                                AppResource.R2.layout,
                                                "_50000_rms_dynamic_text_item",
                                                com.foxit.mobile.pdf.lite.R.layout._50000_rms_dynamic_text_item),
                                null);
                holder.textView = (TextView) convertView
                        .findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_dynamic_textview", R.id.rms_dynamic_textview));
                convertView.setTag(holder);
            } else {
                holder = (DynamicTextViewHolder) convertView.getTag();
            }

            holder.textView.setText(getItemText(position));
            // last item
            if (position == (items.size() - 1)) {
                // The background is set on every bind, not only on inflate, because a recycled
                // view may have been the other kind of row. With twelve items, position 11 gets
                // the dialog button selector and positions 0 to 10 get the menu item selector.
                convertView
                        .setBackgroundResource(AppResource
                                .getResourceId(
                                        AppResource.R2.drawable,
                                        "dialog_button_background_selector",
                                        com.foxit.mobile.pdf.lite.R.drawable._30500_dialog_button_background_selector));
            } else {
                convertView
                        .setBackgroundResource(AppResource.getResourceId(
                                AppResource.R2.drawable,
                                "_30500_rd_menu_item_selector", com.foxit.mobile.pdf.lite.R.drawable._30500_rd_menu_item_selector));
            }
            return convertView;
        }
    };

    private void bindList() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Taps do nothing when no listener is set or when CommonUtil.isFastClick() returns
                // true; in both cases the dialog stays open.
                if (listener == null || CommonUtil.isFastClick()) {
                    return;
                }
                // Each position sends one fixed token and then dismisses through the inherited
                // dialog field. For example, tapping position 4, the date label, sends "$DATE$". A
                // position outside 0 to 11 sends nothing and leaves the dialog open.
                switch (position) {
                case 0:
                    listener.onTextSelected("$CONTENTID$");
                    dialog.dismiss();
                    break;
                case 1:
                    listener.onTextSelected("$DOCUMENTTITLE$");
                    dialog.dismiss();
                    break;
                case 2:
                    listener.onTextSelected("$AUTHOR$");
                    dialog.dismiss();
                    break;
                case 3:
                    listener.onTextSelected("$CURRENTUSER$");
                    dialog.dismiss();
                    break;

                case 4:
                    listener.onTextSelected("$DATE$");
                    dialog.dismiss();
                    break;
                case 5:
                    listener.onTextSelected("$DAY$");
                    dialog.dismiss();
                    break;
                case 6:
                    listener.onTextSelected("$MONTH$");
                    dialog.dismiss();
                    break;
                case 7:
                    listener.onTextSelected("$YEAR$");
                    dialog.dismiss();
                    break;

                case 8:
                    listener.onTextSelected("$TIME$");
                    dialog.dismiss();
                    break;
                case 9:
                    listener.onTextSelected("$HOUR$");
                    dialog.dismiss();
                    break;
                case 10:
                    listener.onTextSelected("$MINUTE$");
                    dialog.dismiss();
                    break;
                case 11:
                    listener.onTextSelected("$SECOND$");
                    dialog.dismiss();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Caches the row's text view so a recycled row skips findViewById.
     */
    static class DynamicTextViewHolder {
        TextView textView;
    }

    /**
     * Replaces any earlier listener. The click handler reads this field at tap time, so it can be
     * set after the dialog is built.
     */
    public void setListener(DynamicTextSelectedListener listener) {
        this.listener = listener;
    }
}
