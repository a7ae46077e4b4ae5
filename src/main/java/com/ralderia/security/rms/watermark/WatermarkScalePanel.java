/*
 * Edits a watermark scale percentage from 1 to 100, with an on/off switch that enables the edit
 * box. The current percent and switch state live in fields. The constructor shows them before
 * attaching listeners, so the starting values are not reported. A valid edit or a switch tap sends
 * both values to the listener, while setSwitchState changes the switch without reporting.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;

public class WatermarkScalePanel {

    private View view, switchLayout;
    private ImageView switchIcon;

    /**
     * When false, the edit box is disabled and the watcher ignores changes.
     */
    private boolean enabled;
    /**
     * Last accepted percent; it is restored when a value below 1 is typed.
     */
    private int percent;
    private EditText percentEdit;
    private ScaleChangedListener listener;

    public WatermarkScalePanel(Context context, int percent, boolean enabled) {

        this.view = LayoutInflater.from(context).inflate(
                AppResource.getResourceId(AppResource.R2.layout, "_30800_pb_scale", com.foxit.mobile.pdf.lite.R.layout._30800_pb_scale),
                null, false);

        bindViews();

        this.percent = percent;
        this.enabled = enabled;
        // Runs before bindListeners, so the initial setText does not reach the watcher.
        applyState(this.percent, this.enabled);

        bindListeners();
    }

    private void bindViews() {
        percentEdit = (EditText) view.findViewById(AppResource.getResourceId(AppResource.R2.id, "pb_scale_percent", R.id.pb_scale_percent));
        switchLayout = view.findViewById(AppResource.getResourceId(AppResource.R2.id, "pb_scale_switch_ll", R.id.pb_scale_switch_ll));
        switchIcon = (ImageView) view.findViewById(AppResource.getResourceId(AppResource.R2.id, "pb_scale_switch", R.id.pb_scale_switch));
    }

    private void applyState(int percent, boolean enabled) {
        percentEdit.setText(String.valueOf(percent));
        // Places the cursor after the last digit.
        percentEdit.setSelection(String.valueOf(percent).length());


        if (enabled) {
            switchIcon.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_setting_on", com.foxit.mobile.pdf.lite.R.drawable._30500_setting_on));
            percentEdit.setEnabled(true);
        } else {
            switchIcon.setImageResource(AppResource.getResourceId(AppResource.R2.drawable, "_30500_setting_off", com.foxit.mobile.pdf.lite.R.drawable._30500_setting_off));
            percentEdit.setEnabled(false);
        }
    }

    private void bindListeners() {

        percentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is ignored and keeps the last percent, so clearing the box reports
                // nothing.
                if (enabled && !s.toString().isEmpty()) {
                    int tmp = Integer.parseInt(s.toString());
                    // A value below 1, such as "0", restores the last accepted percent. That
                    // setText runs this watcher again, which accepts the restored value and
                    // reports it once more.
                    if (tmp < 1) {
                        AppContext.getInstance().getToastHelper().showToast(
                                AppResource.getStringByName(
                                        "rms_watermark_scale_error_toast",com.foxit.mobile.pdf.lite.R.string.rms_watermark_scale_error_toast),
                                Toast.LENGTH_SHORT);
                        percentEdit.setText(String.valueOf(percent));
                        percentEdit.selectAll();

                    } else if (tmp > 100) {
                        AppContext.getInstance().getToastHelper()
                                .showToast(AppResource.getStringByName(
                                        "rms_watermark_scale_error_toast",com.foxit.mobile.pdf.lite.R.string.rms_watermark_scale_error_toast),
                                                Toast.LENGTH_SHORT);
                        // Above 100 the last character of the text is dropped, which is not always
                        // the one just typed. "100" with a "5" appended becomes "1005", then
                        // "100", which the watcher accepts and reports when it runs again.
                        percentEdit.setText(s.toString()
                                .substring(
                                                0,
                                                s.toString()
                                                        .length() - 1));
                        percentEdit.selectAll();
                    } else {
                        // Every accepted value is reported, even one equal to the previous
                        // percent.
                        percent = tmp;
                        if (null != listener) {
                            listener.onScaleChanged(percent, enabled);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps for which CommonUtil.isFastClick() returns true are ignored. Otherwise the
                // state flips, the icon and edit box follow it, and the listener gets the
                // unchanged percent with the new state.
                if (!CommonUtil.isFastClick()) {
                    enabled = !enabled;
                    if (enabled) {
                        switchIcon.setImageResource(AppResource.getResourceId(
                                AppResource.R2.drawable,
                                "_30500_setting_on", com.foxit.mobile.pdf.lite.R.drawable._30500_setting_on));
                        percentEdit.setEnabled(true);
                    } else {
                        switchIcon.setImageResource(AppResource.getResourceId(
                                AppResource.R2.drawable,
                                "_30500_setting_off", com.foxit.mobile.pdf.lite.R.drawable._30500_setting_off));
                        percentEdit.setEnabled(false);
                    }
                    if (null != listener) {
                        listener.onScaleChanged(percent, enabled);
                    }
                }
            }
        });
    }

    public void setListener(ScaleChangedListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    /**
     * Updates the switch and edit box without calling the listener and without touching the
     * percent text.
     */
    public void setSwitchState(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            switchIcon.setImageResource(AppResource.getResourceId(
                    AppResource.R2.drawable,
                    "_30500_setting_on", com.foxit.mobile.pdf.lite.R.drawable._30500_setting_on));
            percentEdit.setEnabled(true);
        } else {
            switchIcon.setImageResource(AppResource.getResourceId(
                    AppResource.R2.drawable,
                    "_30500_setting_off", com.foxit.mobile.pdf.lite.R.drawable._30500_setting_off));
            percentEdit.setEnabled(false);
        }
    }
}
