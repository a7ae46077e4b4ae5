/*
 * Builds the bottom navigation bar used during form filling. loadModule inflates a pad or phone
 * layout according to the device, looks up the previous, next, clear and finish controls, and adds
 * the bar to the main frame's content view aligned to the bottom. unloadModule removes the bar and
 * unregisters the lifecycle listener. Other code reaches the bar and its controls through the
 * getters, which return null until loadModule has run.
 */
package com.ralderia.annot.formfiller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.LifecycleAdapter;
import com.ralderia.app.listener.LifecycleListener;
import com.ralderia.doc.DocView;
import com.ralderia.read.ReaderManager;

public class FormNavigationBar implements AppModule {
    private ReaderManager readManager;
    private DocView docView;
    private Context context;//应用上下文
    private AppContext appInstance;

    private RelativeLayout navigationView;//表单导航栏
    private ImageView prevButton;
    private ImageView nextButton;
    private TextView clearButton;
    private TextView finishButton;

    @Override
    public String getName() {
        return "FormNavigation";
    }

    @Override
    public boolean loadModule() {
        appInstance = AppContext.getInstance();
        readManager = appInstance.getReaderManager();
        context = appInstance.getContext();
        docView = readManager.getDocView();

        readManager.registerLifecycleListener(activityListener);

        // The pad and phone layouts must both define the four ids looked up below, or the casts
        // and later calls fail.
        if (AppContext.getInstance().getDevice().isPad()) {
            navigationView = (RelativeLayout) View.inflate(context, R.layout._30500_rv_form_navigation_pad, null);
        }else {
            navigationView = (RelativeLayout) View.inflate(context, R.layout._30500_rv_form_navigation_phone, null);
        }

        prevButton = (ImageView) navigationView.findViewById(R.id.rv_form_pre);
        nextButton = (ImageView) navigationView.findViewById(R.id.rv_form_next);
        clearButton = (TextView) navigationView.findViewById(R.id.rv_form_clear);
        finishButton = (TextView) navigationView.findViewById(R.id.rv_form_finish);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Zero padding overrides any padding set in the inflated layout.
        navigationView.setPadding(0,0,0,0);

        readManager.getMainFrame().getContentView().addView(navigationView, params);
        return true;
    }

    @Override
    public boolean unloadModule() {
        readManager.getMainFrame().getContentView().removeView(navigationView);
        readManager.unregisterLifecycleListener(activityListener);
        return true;
    }

    public RelativeLayout getNavigationView() {
        return navigationView;
    }

    /** The bar's view under the form filler's name. */
    public RelativeLayout getBarView() {
        return navigationView;
    }

    public ImageView getPrevButton() {
        return prevButton;
    }

    public ImageView getNextButton() {
        return nextButton;
    }

    public TextView getClearButton() {
        return clearButton;
    }

    public TextView getFinishButton() {
        return finishButton;
    }

    /**
     * clear按钮有效状态切换
     */
    public void setClearButtonEnabled(boolean state) {
        // Only the enabled state changes; clearButton is null before loadModule, so this must not
        // be called earlier.
        if (state) {
            clearButton.setEnabled(true);
        }else {
            clearButton.setEnabled(false);
        }
    }


    /** The form filler's name of setClearButtonEnabled: clearing is for fields one types in. */
    public void setEditMode(boolean editMode) {
        setClearButtonEnabled(editMode);
    }

    /**
     * Both lifecycle callbacks are empty; the listener is registered so unloadModule has a
     * matching instance to remove.
     */
    LifecycleListener activityListener = new LifecycleAdapter() {
        @Override
        public void onRestarted(Activity activity) {
        }

        @Override
        public void onCreated(Activity activity, Bundle savedInstanceState) {
        }
    };
}
