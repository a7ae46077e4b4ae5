/*
 * Plugs a web-reading page into the home screen as a module of the home module manager. loadModule
 * registers it only when the device locale country matches; loadHomeModule then builds a blue
 * title toolbar and an HM_WebView, which getTopToolbar and getContentView hand back. Each page
 * start is recorded in lastUrl, onWillDestroy saves it under the "foxit_migu" settings, and the
 * next loadHomeModule resumes from it. A back-key listener registered in loadHomeModule lets the
 * web view take back navigation while this module is current, and unloadHomeModule removes it. A
 * "new version" flag defaults to true and is cleared by activation or by the button handler.
 */
package com.ralderia.home.migu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.home.HomeModule;
import com.ralderia.home.view.HM_WebView;
import com.ralderia.statistic.StatisticAgent;
import com.ralderia.view.toolbar.imp.BaseToolbar;
import com.ralderia.view.toolbar.imp.ToolbarImpl;

public class MiguModule implements AppModule, HomeModule {
    /**
     * Settings group name; every read and write of this module's saved URL and new-version flag
     * pairs it with one of the two keys below.
     */
    private final String prefsName = "foxit_migu";
    private final String urlKey = "foxit_migu_url";
    private final String newVersionKey = "foxit_new_version";
    /**
     * Start page, used both as the web view's home URL and as the first page when no URL was
     * saved.
     */
    private final String homeUrl = "http://wap.cmread.com/r/p/index.jsp?cm=M30Q0003&vt=3";

    private HM_WebView webView;
    /**
     * Null until a saved URL is read or the first page starts loading; onWillDestroy persists it
     * only when non-null.
     */
    private String lastUrl;
    /**
     * Kept so that unloadHomeModule can unregister the exact instance it registered.
     */
    private ActivityListener activityListener;
    private BaseToolbar toolbar;
    private TextView naviTitle;

    @Override
    public String getName()
    {
        return "migu";
    }

    @Override
    public boolean loadModule()
    {
        // The module is only offered for the Chinese locale
        if ("CN".equals(AppContext.getInstance().getApplicationContext().getResources().getConfiguration().locale.getCountry())) {
            // The manager's result is passed through; any other country returns false without
            // registering.
            return AppContext.getInstance().getHomeModuleManager().registerModule(this);
        }
        return false;
    }

    @Override
    public boolean unloadModule()
    {
        return AppContext.getInstance().getHomeModuleManager().unregisterModule(this);
    }

    @Override
    public String getTag()
    {
        return "HM_MIGU";
    }

    @Override
    public View getTopToolbar(Context context)
    {
        // Null-checked because the toolbar only exists after loadHomeModule has run.
        return this.toolbar != null ? this.toolbar.getContentView() : null;
    }

    @Override
    public View getContentView(Context context)
    {
        // Null until loadHomeModule creates the web view.
        return this.webView;
    }

    @Override
    public boolean isNewVersion()
    {
        // Defaults to true, so the module reads as new until onActivated or onMiguButtonClicked
        // stores false.
        return AppContext.getInstance().getSettings().getBoolean(prefsName, newVersionKey, true);
    }

    @Override
    public void loadHomeModule(Context context)
    {
        // All views here use the manager's activity as their context, not the context argument.
        final RelativeLayout content = new RelativeLayout(AppContext.getInstance().getHomeModuleManager().getActivity());
        content.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        content.setBackgroundColor(AppContext.getInstance().getApplicationContext().getResources().getColor(R.color.ui_color_blue_ff179cd8));
        content.setGravity(Gravity.CENTER_VERTICAL);

        naviTitle = new TextView(AppContext.getInstance().getHomeModuleManager().getActivity());
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-1, -1);
        titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.migu_toggle);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleParams.leftMargin = 54;
        naviTitle.setLayoutParams(titleParams);
        naviTitle.setTextColor(AppContext.getInstance().getApplicationContext().getResources().getColor(R.color.ui_color_white));
        naviTitle.setSingleLine();
        naviTitle.setText(R.string.migu_navi_item);
        // The single-argument setTextSize expects a scaled-unit size, so the pixel dimension is
        // first converted with px2dp.
        naviTitle.setTextSize(AppContext.getInstance().getDisplay().px2dp(AppContext.getInstance().getApplicationContext().getResources().getDimensionPixelOffset(
                AppResource.getResourceId(AppResource.R2.dimen, "ux_text_height_title", R.dimen.ux_text_height_title))));
        naviTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        content.addView(naviTitle);

        this.toolbar = new ToolbarImpl(AppContext.getInstance().getHomeModuleManager().getActivity());
        this.toolbar.setBackgroundColor(AppContext.getInstance().getApplicationContext().getResources().getColor(R.color.ui_color_blue_ff179cd8));
        this.toolbar.addView(content);

        this.webView = new HM_WebView(AppContext.getInstance().getHomeModuleManager().getActivity(), AppContext.getInstance().getDisplay().isPad());
        webView.setLoadWebListener(new HM_WebView.IWebViewEventListener() {
            @Override
            public void onPageStarted(String url) {
                // Set on every page start, redirects included, so the saved URL is the last page
                // started, not necessarily one that finished loading.
                lastUrl = url;

            }

            @Override
            public void onToolbarShow() {
                // The web view's show and hide requests are forwarded to the manager's shared
                // toolbar controller.
                AppContext.getInstance().getHomeModuleManager().getToolbarController().showToolbar();
            }

            @Override
            public void onToolbarHide() {
                AppContext.getInstance().getHomeModuleManager().getToolbarController().hideToolbar();
            }
        });
        this.webView.setHomeUrl(homeUrl);
        // Resume from the page visited last time, if any
        lastUrl = AppContext.getInstance().getSettings().getString(prefsName, urlKey, null);
        if (lastUrl == null) {
            this.webView.loadUrl(homeUrl);
        } else {
            this.webView.loadUrl(lastUrl);
        }

        AppContext.getInstance().getHomeModuleManager().registerActivityListener(activityListener = new ActivityAdapter() {

            @Override
            public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
                boolean handled = false;
                // The listener receives key events whichever module is shown, so only act when
                // this module is the current one.
                if (AppContext.getInstance().getHomeModuleManager().getCurrentModule().equals(MiguModule.this)) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                            // Back is consumed only when the web view has history; otherwise false
                            // leaves the key to the activity.
                            handled = true;
                        }
                    }
                }
                // The remaining callbacks do nothing, and onPrepareOptionsMenu returns false.
                return handled;
            }

            @Override
            public void onActivityResult(Activity activity, int requestCode,
                                int resultCode, Intent data
            ) {
            }

            @Override
            public void onConfigurationChanged(Activity activity, Configuration configuration) {
            }

            @Override
            public void onLanguageChanged(Activity activity) {
            }

            @Override
            public boolean onPrepareOptionsMenu(Activity activity) {
                return false;
            }

            @Override
            public void onUserInteraction(Activity activity) {
            }
        });

    }


    @Override
    public void unloadHomeModule(Context context)
    {
        // The null check and reset make a second unload a no-op instead of a repeated unregister.
        if (activityListener != null) {
            AppContext.getInstance().getHomeModuleManager().unregisterActivityListener(activityListener);
            activityListener = null;
        }
    }

    @Override
    public void onActivated()
    {
        // Activation clears the new-version flag, which isNewVersion then reports as false.
        AppContext.getInstance().getSettings().setBoolean(prefsName, newVersionKey, false);
    }

    @Override
    public void onDeactivated()
    {
        // The web view may have hidden the shared toolbar, so leaving this module shows it again
        // for the next one.
        AppContext.getInstance().getHomeModuleManager().getToolbarController().showToolbar();
    }

    @Override
    public boolean onWillDestroy()
    {
        // If no page ever started, the previously saved URL is left untouched; the method always
        // returns false.
        if (lastUrl != null) {
            AppContext.getInstance().getSettings().setString(prefsName, urlKey, lastUrl);
        }
        return false;
    }

    public void onMiguButtonClicked()
    {
        // Clears the new flag, records a "MIGU_BUTTON" statistic event, and only then asks the
        // manager to activate this module.
        AppContext.getInstance().getSettings().setBoolean(prefsName, newVersionKey, false);
        StatisticAgent.getInstance().onEvent(AppContext.getInstance().getApplicationContext(), "MIGU_BUTTON");
        AppContext.getInstance().getHomeModuleManager().activateModule(this);
    }
}
