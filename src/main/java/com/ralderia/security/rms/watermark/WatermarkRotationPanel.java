/*
 * Edits a watermark rotation in whole degrees from -90 to 90 through one edit box. Its watcher
 * parses each change. If the value would go out of range, it removes the new characters and shows
 * a toast; a new valid value is stored and sent to the listener. On phones, a shown keyboard
 * selects the text and pads the panel bottom by the keyboard height.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.KeyboardUtil;

public class WatermarkRotationPanel {
    /**
     * Last accepted value; it starts at defaultRotation and changes only through the watcher.
     */
    private int rotation;
    private View view;
    private EditText editText;
    private RotationChangedListener listener;

    public WatermarkRotationPanel(Context context, int defaultRotation) {
        this.rotation = defaultRotation;
        view = View.inflate(
                context,
                AppResource
                        .getResourceId(
                                AppResource.R2.layout,
                                "",
                                R.layout._50000_rms_watermark_rotation_panel),
                null);
        editText = (EditText) view.findViewById(AppResource
                .getResourceId(AppResource.R2.id,
                        "rms_watermark_rotation_edittext",
                        R.id.rms_watermark_rotation_edittext));
        // Set before the watcher is attached, so the starting value is not reported.
        editText.setText("" + this.rotation);
        editText.addTextChangedListener(textWatcher);
        if (false == AppContext.getInstance().getDisplay().isPad()) {
            KeyboardUtil.addKeyboardListener(
                    AppContext.getInstance().getFrameManager().getCurrentFrame().getActivity().getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {

                        @Override
                        public void onKeyboardShown(int height) {
                            editText.selectAll();
                            view.setPadding(0, 0, 0, height);
                        }

                        @Override
                        public void onKeyboardHidden() {
                            view.setPadding(0, 0, 0, 0);
                        }
                    });
        }
    }

    public View getView() {
        return view;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setListener(RotationChangedListener listener) {
        this.listener = listener;
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // "", "-" and "+" count as 0. A leading "+" is removed before parsing, so "+45" gives
            // 45. Text that does not parse, such as "1.5", becomes Integer.MAX_VALUE and is
            // treated as out of range.
            int tmp = 0;
            if ("".equals(s.toString())) {
                tmp = 0;
            } else if ("-".equals(s.toString()) || "+".equals(s.toString())) {
                tmp = 0;
            } else {
                try {
                    if (null != s && s.toString().startsWith("+")) {
                        tmp = Integer.parseInt(s.toString().trim().replace("+", ""));    
                    }
                    else{
                        tmp = Integer.parseInt(s.toString().trim());
                    }
                } catch (NumberFormatException e) {
                    tmp = Integer.MAX_VALUE;
                }
            }

            // An out-of-range value drops the characters just typed, e.g. "9" then "5" gives "9"
            // again. That setText runs this watcher again with the shorter text.
            if (tmp < -90 || tmp > 90) {
                String text = s.toString();
                editText.setText(text.substring(0, start) + text.substring(start + count));
                editText.selectAll();
                AppContext.getInstance().getToastHelper().showToast(AppResource.getStringByName("rms_watermark_rotation_error_toast",
                        R.string.rms_watermark_rotation_error_toast));
            } else if (tmp == rotation) {

            } else {
                // Only a changed value is stored and reported. Clearing the box reports 0 unless
                // the rotation was already 0.
                rotation = tmp;
                if (null != listener) {
                    listener.onRotationChanged(rotation);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
