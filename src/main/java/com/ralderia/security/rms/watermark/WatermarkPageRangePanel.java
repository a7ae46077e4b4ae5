/*
 * Shows four selectable rows for which pages get a watermark: all pages, a typed page range, even
 * pages and odd pages. The rows are kept in step with a shared WatermarkOptions object. Selection
 * lives in the items list: applyOptions reads the options into the rows and refreshes the list,
 * and updateOptions writes the first selected row back into the options and notifies the listener.
 * Row clicks, taps on a check mark or on the range box, and range text edits each change items and
 * call updateOptions; clicks and taps then also call applyOptions. The options object is changed
 * in place, so its holder sees each write.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.KeyboardUtil;

import java.util.ArrayList;

public class WatermarkPageRangePanel {
    private View view;
    private ListView listView;
    private PageRangeAdapter adapter;
    /**
     * Shared with the caller and written by updateOptions; the text watcher returns early while it
     * is null.
     */
    private WatermarkOptions options;
    /**
     * applyOptions addresses rows by index, while updateOptions and the adapter switch on each
     * row's type, so a row's index and type have to stay equal.
     */
    private ArrayList<PageRangeItem> items;
    private OptionsChangedListener listener;

    public WatermarkPageRangePanel(Context context, WatermarkOptions options) {
        inflateView(context);
        setupAdapter();
        // setupAdapter must come first because applyOptions calls notifyDataSetChanged on the
        // adapter. options is stored here, before applyOptions and the handlers read it.
        this.options = options;
        applyOptions(this.options);
        bindItemClick();
    }

    public View getView() {
        return view;
    }

    private void inflateView(Context context) {
        view = View
                .inflate(
                        context,
                        AppResource
                                .getResourceId(
                                        AppResource.R2.layout,
                                        "_50000_rms_watermark_page_range_panel",
                                        com.foxit.mobile.pdf.lite.R.layout._50000_rms_watermark_page_range_panel),
                        null);
        listView = (ListView) view.findViewById(R.id.rms_watermark_position_page_range_options_listview);

        // On phones, the panel's bottom padding follows the soft keyboard height, so the rows can
        // sit above the keyboard; pads skip this. The listener is attached to the decor view of
        // the current frame's activity window.
        if (false == AppContext.getInstance().getDisplay().isPad()) {
            KeyboardUtil.addKeyboardListener(AppContext.getInstance().getFrameManager().getCurrentFrame().getActivity().getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {

                @Override
                public void onKeyboardShown(int height) {
                    view.setPadding(0, 0, 0, height);
                }

                @Override
                public void onKeyboardHidden() {
                    view.setPadding(0, 0, 0, 0);
                }
            });
        }
    }

    private void setupAdapter() {
        // Items have to exist before the adapter is created, since getCount reads them.
        loadItems();
        adapter = new PageRangeAdapter();
        listView.setAdapter(adapter);
    }

    private void loadItems() {
        items = new ArrayList<PageRangeItem>();
        // Rows are in the index order applyOptions assumes: 0 all pages, 1 page range, 2 even, 3
        // odd. The trailing numbers repeat those indexes.
        items.add(new PageRangeItem(AppResource.getStringByName("rms_watermark_all_pages", R.string.rms_watermark_all_pages), "", false, 0));
        items.add(new PageRangeItem(AppResource.getStringByName("rms_watermark_pages", R.string.rms_watermark_pages), "", false, 1));
        items.add(new PageRangeItem(AppResource.getStringByName("rms_watermark_even_pages", R.string.rms_watermark_even_pages), "", false, 2));
        items.add(new PageRangeItem(AppResource.getStringByName("rms_watermark_odd_pages", R.string.rms_watermark_odd_pages), "", false, 3));
    }

    private void bindItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Radio behaviour: clear every row, select the tapped one, write it into options,
                // then rebuild the rows from options and refresh the list.
                for (PageRangeItem item : items) {
                    item.selected = false;
                }
                items.get(position).selected = true;
                updateOptions(options);
                applyOptions(options);
            }
        });
    }

    public void setListener(OptionsChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Clears every row, selects one from the range type and page subset, and copies the stored
     * range text into row 1 so its edit box shows it. Range type 0 picks row 0, 2 or 3 for subset
     * 0, 1 or 2, and range type 2 picks row 1. Any other combination, such as range type 1 or
     * subset 3, leaves no row selected.
     */
    private void applyOptions(WatermarkOptions options) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = false;
        }

        switch (options.getRangeType()) {
        case 0:
            switch (options.getPageSubset()) {
            case 0:
                items.get(0).selected = true;
                items.get(1).text = options.getPageRange();
                adapter.notifyDataSetChanged();
                break;
            case 1:
                items.get(2).selected = true;
                items.get(1).text = options.getPageRange();
                adapter.notifyDataSetChanged();
                break;
            case 2:
                items.get(3).selected = true;
                items.get(1).text = options.getPageRange();
                adapter.notifyDataSetChanged();
                break;
            default:
                items.get(1).text = options.getPageRange();
                adapter.notifyDataSetChanged();
                break;
            }
            break;
        // Case 2 has no break and falls into default, which fills the range text and refreshes the
        // list.
        case 2:
            items.get(1).selected = true;
        default:
            items.get(1).text = options.getPageRange();
            adapter.notifyDataSetChanged();
            break;
        }
    }

    private void updateOptions(WatermarkOptions options) {
        // The keyboard is closed whenever the range row is not selected, including when a text
        // edit triggers this call while another row is selected.
        if (false == items.get(1).selected) {
            hideKeyboard(view);
        }

        // Only the first selected row is written and reported. With no selected row the options
        // stay as they are and the listener is not called.
        for (PageRangeItem item : items) {
            if (item.selected) {
                switch (item.type) {
                case 0:
                    options.setRangeType(0);
                    options.setPageSubset(0);
                    break;
                // The range row writes range type 2 with subset 0 and the row's text, turning a
                // null text into "" on both the row and the options. A typed "1-3,5" is stored as
                // the page range exactly as typed.
                case 1:
                    options.setRangeType(2);
                    options.setPageSubset(0);
                    if (item.text == null) {
                        item.text = "";
                    }
                    options.setPageRange(item.text);
                    break;
                // Even and odd pages both use range type 0 and differ only in subset, 1 or 2.
                case 2:
                    options.setRangeType(0);
                    options.setPageSubset(1);
                    break;
                case 3:
                    options.setRangeType(0);
                    options.setPageSubset(2);
                    break;
                default:
                    break;
                }

                // Called once per call of updateOptions, after the writes, with the same options
                // object.
                if (null != listener) {
                    listener.onOptionsChanged(options);
                }
                break;
            }
        }
    }

    /**
     * Hides the soft keyboard for the window the given view is attached to; a null view does
     * nothing.
     */
    private static void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    static class PageRangeViewHolder {
        TextView textView;
        EditText editText;
        ImageView checkImage;
    }

    /**
     * Binds rows straight from items. getView sets the listeners and the check image on every
     * call, so a recycled row is rebound to the item at its new position.
     */
    class PageRangeAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getPageItem(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public PageRangeItem getPageItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PageRangeViewHolder holder = null;
            if (null == convertView) {
                holder = new PageRangeViewHolder();
                convertView = View
                        .inflate(
                                AppContext.getInstance().getApplicationContext(),
                                AppResource
                                        .getResourceId(
                                                AppResource.R2.layout,
                                                "_50000_rms_watermark_page_range_item",
                                                com.foxit.mobile.pdf.lite.R.layout._50000_rms_watermark_page_range_item),
                                null);
                holder.textView = (TextView) convertView
                        .findViewById(AppResource
                                .getResourceId(AppResource.R2.id, "rms_watermark_page_range_textview", R.id.rms_watermark_page_range_textview));
                holder.editText = (EditText) convertView
                        .findViewById(AppResource
                                .getResourceId(AppResource.R2.id, "rms_watermark_page_range_edittext", R.id.rms_watermark_page_range_edittext));
                holder.checkImage = (ImageView) convertView
                        .findViewById(AppResource
                                .getResourceId(AppResource.R2.id, "rms_watermark_page_range_selected_img", R.id.rms_watermark_page_range_selected_img));

                convertView.setTag(holder);
            } else {
                holder = (PageRangeViewHolder) convertView.getTag();
            }

            // Final so the touch listeners below act on the row this view was bound to in this
            // call.
            final PageRangeItem item = getPageItem(position);
            holder.textView.setText(item.title);

            // Only the range row shows its edit box. The stored range text is copied in, or the
            // box is cleared when that text is empty.
            if (item.type == 1) {// if Range
                holder.editText.setVisibility(View.VISIBLE);
                if (!CommonUtil.isEmpty(item.text)) {
                    holder.editText.setText(item.text);
                } else {
                    holder.editText.setText("");
                }
                // While the range row is unselected, the touches on its edit box are consumed, and
                // a tap (the finger lifted there, not taken by a scroll of the panels) selects the
                // row. Once the row is selected, returning false lets the edit box take focus and
                // start editing.
                holder.editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        if (!item.selected) {
                            if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                                return true;
                            }
                            for (PageRangeItem item : items) {
                                item.selected = false;
                            }
                            item.selected = true;
                            // Same update-then-refresh sequence as a row click.
                            updateOptions(options);
                            applyOptions(options);
                            return true;
                        }
                        return false;
                    }
                });
                // The edit box shares one watcher and one key listener, and both act on row 1
                // through items.get(1).
                holder.editText.addTextChangedListener(editTextWatcher);
                holder.editText.setOnKeyListener(keyListener);
            } else {
                holder.editText.setVisibility(View.GONE);
            }

            // A tap on the check mark of an unselected row (the finger lifted there, not taken by
            // a scroll of the panels) selects that row. Touches on the selected row are passed
            // through.
            holder.checkImage.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View touchedView, MotionEvent event) {
                    if (!item.selected) {
                        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                            return true;
                        }
                        for (PageRangeItem item : items) {
                            item.selected = false;
                        }
                        item.selected = true;
                        updateOptions(options);
                        applyOptions(options);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // The checked circle marks the selected row and the normal circle marks every other
            // row.
            if (item.selected) {
                holder.checkImage.setImageResource(AppResource.getResourceId(
                        AppResource.R2.drawable, "_30700_rd_circle_checked", com.foxit.mobile.pdf.lite.R.drawable._30700_rd_circle_checked));
            } else {
                holder.checkImage.setImageResource(AppResource.getResourceId(
                        AppResource.R2.drawable, "_30700_rd_circle_normal", com.foxit.mobile.pdf.lite.R.drawable._30700_rd_circle_normal));
            }

            return convertView;
        }

    }

    /**
     * Copies a range edit into row 1. The options are written only when the text differs from the
     * stored page range, so the setText done while binding the row with the stored range does not
     * report a change again.
     */
    private TextWatcher editTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (null == s || null == s.toString()) {
                return;
            }

            if (options == null) {
                return;
            }

            // updateOptions writes the page range only when row 1 is selected. If row 0 is
            // selected when the box changes to "2-4", row 1 keeps "2-4", but the options keep
            // their old range and the listener still gets range type 0.
            if (null == options.getPageRange() || !options.getPageRange().equals(s.toString())) {
                items.get(1).text = s.toString();

                updateOptions(options);
            }
        }
    };

    /**
     * Enter closes the keyboard and is consumed, so the edit box does not act on it; other keys
     * pass through.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard(view);
                return true;
            }
            return false;
        }
    };
}
