package com.ralderia.module.connectpdf.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.config.SettingsActivity;
import com.ralderia.app.util.AppStoreUtil;
import com.ralderia.app.util.HttpRequestHelper;
import com.ralderia.app.util.LogUtil;
import com.ralderia.home.HomeModule;
import com.ralderia.home.items.HomeItem;
import com.ralderia.statistic.foxit.StatisticConstants;
import com.ralderia.view.webview.WebViewVipActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in account's page ("mine"), a tab of the home screen while an account is signed in:
 * the entries the app store lists for the account (AppStoreUtil.myAppsUrl) in the AppGridAdapter
 * grid, and a sign-out. A tapped entry opens what its id names: the cloud drive's tab, the VIP page;
 * the settings screen; any other entry its page on the app store (appDetailUrl).
 */
public class MineModule implements AppModule, HomeModule {
    private LinearLayout page;
    private AppGridAdapter adapter;

    @Override
    public String getName() {
        return "mine";
    }

    @Override
    public boolean loadModule() {
        return AppContext.getInstance().getHomeModuleManager().registerModule(this);
    }

    @Override
    public boolean unloadModule() {
        return AppContext.getInstance().getHomeModuleManager().unregisterModule(this);
    }

    @Override
    public String getTag() {
        return "HM_MINE";
    }

    @Override
    public View getTopToolbar(Context context) {
        return null;
    }

    /** The page, while an account is signed in; without one the home screen has no such tab. */
    @Override
    public View getContentView(Context context) {
        return AccountManager.getInstance().isLoggedIn() ? page : null;
    }

    @Override
    public boolean isNewVersion() {
        return false;
    }

    @Override
    public void loadHomeModule(Context context) {
        page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(context);
        adapter = new AppGridAdapter(context, new ArrayList<HomeItem>());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(((HomeItem) adapter.getItem(position)).getInfo());
            }
        });
        page.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        Button signOut = new Button(context);
        signOut.setText(R.string.account_sign_out);
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the account is forgotten and its page leaves the home screen
                AccountManager.getInstance().logout();
                AppContext.getInstance().getMainFrame().getHomeScreen().onReady();
            }
        });
        page.addView(signOut, new LinearLayout.LayoutParams(-1, -2));
    }

    @Override
    public void unloadHomeModule(Context context) {
    }

    /** Shown: the account's entries are fetched anew. */
    @Override
    public void onActivated() {
        final String url = AppStoreUtil.myAppsUrl + "?access-token=" + AccountManager.getInstance().getAccessToken();
        AppContext.getInstance().getThreadManager().runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<HomeItem> items = new ArrayList<HomeItem>();
                try {
                    JSONArray data = new JSONObject(HttpRequestHelper.get("", url, null)).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject entry = data.getJSONObject(i);
                        JSONArray icons = entry.optJSONArray("icons");
                        String[] iconUrls = new String[icons == null ? 0 : icons.length()];
                        for (int k = 0; k < iconUrls.length; k++) {
                            iconUrls[k] = icons.getString(k);
                        }
                        items.add(new HomeItem(new HomeItem.Info(entry.optInt("id"), entry.optString("name"),
                                entry.optString("subtitle"), entry.optInt("hot") == 1, iconUrls)));
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    AppContext.getInstance().getToastManager().show(R.string.cpdf_internet_connection_err);
                    return;
                }
                AppContext.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onDeactivated() {
    }

    @Override
    public boolean onWillDestroy() {
        return false;
    }

    /** Group headers open nothing. */
    private void open(HomeItem.Info info) {
        Activity activity = AppContext.getInstance().getHomeModuleManager().getActivity();
        if ("isgroup".equals(info.getName())) {
            return;
        }
        if (info.getId() == StatisticConstants.SETTING_ID) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            return;
        }
        if (info.getId() == StatisticConstants.MANAGER_ID) {
            AppContext.getInstance().getHomeModuleManager().activateModule((HomeModule) AppContext.getInstance().getModule("foxit_cloud"));
            return;
        }
        String url = info.getId() == StatisticConstants.VIP_ID ? AppStoreUtil.getVipUrl() : AppStoreUtil.appDetailUrl + "?id=" + info.getId();
        activity.startActivity(new Intent(activity, WebViewVipActivity.class).putExtra(WebViewVipActivity.EXTRA_URL, url));
    }
}
