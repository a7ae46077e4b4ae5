/*
 * Shows a watermark editing view over the reader as a fragment. Both setWatermarkData and
 * setTemplate must be called before the fragment attaches. If either is missing at attach, the
 * fragment pops itself off the back stack and onCreateContentView returns an empty View. Otherwise
 * attach saves the orientation and locks it to portrait, registers a key listener on the reader
 * and builds the WatermarkView whose content view becomes the fragment's content. Detach undoes
 * these steps: it restores the orientation, takes the view out of its parent, drops the data,
 * unregisters the listener and resets the reader's property bar.
 */
package com.ralderia.security.rms.watermark;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralderia.app.AppContext;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.plat.BaseFragment;
import com.ralderia.security.rms.template.Template;
import com.ralderia.security.rms.template.WatermarkTemplate;
import com.ralderia.view.propertybar.PropertyBar;

public class WatermarkFragment extends BaseFragment {
    private int savedOrientation;
    private WatermarkView watermarkView;
    private WatermarkSettings watermarkData;
    private Template template;

    @Override
    public void onAttachActivity(Activity activity) {
        super.onAttachActivity(activity);
        logDebug("onAttach");

        // Without both inputs no view is built, so the fragment removes itself. watermarkView
        // stays null, which onCreateContentView and onDetachActivity both check.
        if (watermarkData == null || template == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // Lock to portrait
        savedOrientation = activity.getRequestedOrientation();
        // SCREEN_ORIENTATION_SENSOR_PORTRAIT needs API level 9, so Froyo and earlier get the fixed
        // portrait value instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Routes the back key to the view while the fragment is shown (over the reader, whose keys
        // go to its listeners). It is unregistered in onDetachActivity.
        AppContext.getInstance().getReader().registerActivityListener(inputListener);
        watermarkView = new WatermarkView(activity,
                watermarkData,
                template);
    }

    @Override
    protected void onCreateFragment(Bundle savedInstanceState) {
        super.onCreateFragment(savedInstanceState);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is null only when attach bailed out; a blank View gives the fragment some content
        // while it is being popped.
        if (watermarkView == null) {
            return new View(inflater.getContext());
        }
        return watermarkView.getContentView();
    }

    @Override
    public void onDetachActivity() {
        super.onDetachActivity();

        // savedOrientation is read from the activity only when the view was built, so the
        // orientation is restored only in that case.
        if (watermarkView != null) {
            getActivity().setRequestedOrientation(savedOrientation);
        }

        if (watermarkView != null && watermarkView.getContentView().getParent() != null
                && watermarkView.getContentView().getParent() instanceof ViewGroup) {
            ((ViewGroup) watermarkView.getContentView().getParent()).removeView(watermarkView.getContentView());
        }
        watermarkView = null;

        watermarkData = null;
        template = null;

        AppContext.getInstance().getReader().unregisterActivityListener(inputListener);

        // Leaves the shared property bar with no flags and no change listener once the fragment is
        // gone.
        AppContext.getInstance().getReader().getMainFrame().getPropertyBar().setPropertyFlags(0L);

        AppContext.getInstance().getReader().getMainFrame().getPropertyBar()
                .setPropertyChangeListener((PropertyBar.PropertyChangeListener) null);

        logDebug("onDetach");
    }

    /**
     * Must be set before the fragment attaches; onDetachActivity clears it again.
     */
    public void setWatermarkData(WatermarkSettings watermarkData) {
        this.watermarkData = watermarkData;
    }

    public void setTemplate(WatermarkTemplate template) {
        this.template = template;
    }

    /**
     * Registered on the reader in onAttachActivity, so it only sees keys between attach and
     * detach.
     */
    private ActivityListener inputListener = new ActivityAdapter() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            // Only the first press is handled, and only while the fragment is added. The event is
            // reported as consumed even when watermarkView is null.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && isAdded()) {
                if (watermarkView != null) {
                    watermarkView.onBackPressed();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onLanguageChanged(Activity activity) {
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            return true;
        }
    };

    // ---------------------------------------------------------------------------
    // Debug Methods
    private void logDebug(Object msg) {
        AppLogger.info("---RMS_WatermarkFragment", msg.toString());
    }
}
