/*
 * Modal dialog that collects a reviewer name and email before an email review goes on. initViews
 * builds the content, sets side margins for pad or phone, and adds two text watchers that keep the
 * confirm button enabled only while both fields are non-empty. On confirm the email is trimmed and
 * checked against a regex. A valid pair is saved to app settings and the optional ResultListener
 * is told after the dialog closes; an invalid email only shows a toast and leaves the dialog open.
 */
package com.ralderia.module.emailreview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.view.dialog.base.ButtonDialog;
import com.ralderia.view.dialog.base.DialogBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailIdentityDialog extends ButtonDialog {
    private ScrollView scrollView;
    private EditText nameEdit;
    private EditText emailEdit;
    /**
     * Hold the latest text of each field and are set only by the text watchers, so each stays null
     * until the user types in that field.
     */
    private String reviewerName;
    private String reviewerEmail;
    /**
     * Optional; while null, button results are handled but not reported.
     */
    private ResultListener resultListener;
    /**
     * onConfirm fires only after a valid email has been saved, and onCancel only from the cancel
     * button, because back and outside touches cannot close this dialog.
     */
    public interface ResultListener{
        public void onConfirm();
        public void onCancel();

    }

    /**
     * The theme argument is not passed on; the superclass always receives 0.
     */
    public EmailIdentityDialog(Context context, int theme) {
        super(context, 0);
        initViews();
    }

    private void initViews() {
        // Inflated with the application-level context from AppContext rather than the dialog's own
        // context.
        View dlgView = View.inflate(AppContext.getInstance().getContext(), AppResource.getResourceId(AppResource.R2.layout, "rv_emailreview_identity", R.layout._30500_rv_emailreview_identity), null);
        scrollView = (ScrollView) dlgView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rv_emailreview_identity_ly", R.id.rv_emailreview_identity_ly));
        LinearLayout.LayoutParams scrollParams =  new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the left and right margins depend on the device type; top and bottom stay 0.
        if (AppContext.getInstance().getDisplay().isPad()) {
            scrollParams.setMargins(AppResource.getDimenPixelSize("ux_horz_left_margin_pad", AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_pad", R.dimen.ux_horz_left_margin_pad)), 0,
                    AppResource.getDimenPixelSize("ux_horz_right_margin_pad", AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_right_margin_pad", R.dimen.ux_horz_right_margin_pad)), 0);
        }
        else {
            scrollParams.setMargins(AppResource.getDimenPixelSize("ux_horz_left_margin_phone", AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_left_margin_phone", R.dimen.ux_horz_left_margin_phone)), 0,
                    AppResource.getDimenPixelSize("ux_horz_right_margin_phone", AppResource.getResourceId(AppResource.R2.dimen, "ux_horz_right_margin_phone", R.dimen.ux_horz_right_margin_phone)), 0);
        }
        scrollView.setLayoutParams(scrollParams);

        nameEdit = (EditText) dlgView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rv_emailreview_identity_editText_name", R.id.rv_emailreview_identity_editText_name));
        emailEdit = (EditText) dlgView.findViewById(AppResource.getResourceId(AppResource.R2.id, "rv_emailreview_identity_editText_email", R.id.rv_emailreview_identity_editText_email));
        // Focus goes to the name field first so the soft keyboard opens on it.
        nameEdit.requestFocus();
        CommonUtil.showSoftInput2(nameEdit);
        setContentView(dlgView);
        setHeight(-2);
        setTitleText(AppResource.getStringFromContext(AppContext.getInstance().getContext(), "rv_sharereview_identity_dgtitle", R.string.rv_sharereview_identity_dgtitle));

        setBackButtonVisibility(View.GONE);


        // button ids: 4 = confirm, 1 = cancel; 5 shows both
        setButtons(5L);
        // Confirm starts disabled and only the watchers below enable it, so reviewerEmail is
        // non-null whenever button 4 is handled.
        setButtonEnable(false, 4L);

        setListener(new DialogBase.FileBrowserListener() {

            @Override
            public void onResult(long btID) {
                if (btID == 4L) {
                    reviewerEmail = reviewerEmail.trim();
                    if (!isValidEmail(reviewerEmail)) {
                        AppContext.getInstance().getToast().show(AppResource.getResourceId(AppResource.R2.string, "rv_sharereview_toast_emailstring", R.string.rv_sharereview_toast_emailstring), Toast.LENGTH_SHORT);
                    }else{
                        // Both values go to the ShareReviewModule settings section under
                        // ReviewerID and ReviewEmail, where later reads can find them.
                        AppContext.getInstance().getSettings().setString("ShareReviewModule", "ReviewerID", reviewerName);
                        AppContext.getInstance().getSettings().setString("ShareReviewModule", "ReviewEmail", reviewerEmail);

                        // Dismiss runs before onConfirm, so the listener runs with the dialog
                        // already closed.
                        dismiss();
                        if(resultListener != null){
                            resultListener.onConfirm();
                        }

                    }
                } else if (btID == 1L) {
                    dismiss();
                    if(resultListener != null){
                        resultListener.onCancel();
                    }
                }
            }

            // The back button is hidden above, and this handler does nothing.
            @Override
            public void onBackClick() {

            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher updates its own value and then re-checks both, so the button
                // follows the field that changed last; a whitespace-only entry still counts as
                // non-empty.
                reviewerName = s.toString();
                if (reviewerName != null && reviewerEmail != null && reviewerName.length() > 0 && reviewerEmail.length() > 0) {
                    setButtonEnable(true, 4L);
                }else{
                    setButtonEnable(false, 4L);
                }
            }
        });

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reviewerEmail = s.toString();
                if (reviewerName != null && reviewerEmail != null && reviewerName.length() > 0 && reviewerEmail.length() > 0) {
                    setButtonEnable(true, 4L);
                }else{
                    setButtonEnable(false, 4L);
                }
            }
        });

        // With both turned off, only the confirm and cancel buttons can close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private boolean isValidEmail( String mail ) {
        Pattern pattern = Pattern.compile( "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*" );
        Matcher matcher = pattern.matcher( mail );
        return matcher.matches();
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setResultListener(ResultListener resultListener){
        this.resultListener = resultListener;
    }

}
