package com.ralderia.module.connectpdf.account;

import static com.ralderia.home.Home.find;
import static com.ralderia.home.Home.tab;
import static com.ralderia.home.Home.tap;
import static com.ralderia.home.Home.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.config.SettingsActivity;
import com.ralderia.app.util.AppStoreUtil;
import com.ralderia.home.HomeActivity;
import com.ralderia.home.items.HomeItem;
import com.ralderia.module.connectpdf.ConnectedPdfServer;
import com.ralderia.module.connectpdf.ServiceStandIn;
import com.ralderia.statistic.foxit.StatisticConstants;
import com.ralderia.view.webview.WebViewVipActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppGridAdapterTest {
    static final ConnectedPdfServer SERVER = ServiceStandIn.start();

    @AfterClass
    public static void stopServer() {
        ServiceStandIn.stop(SERVER);
    }

    @Test
    public void aSignedInAccountsPageOpensItsEntriesAndSignsOut() throws Exception {
        SERVER.reset();
        SERVER.addUser("tok1", "u1", "ann@example.com", "Ann", "Lee");
        SERVER.myApps.put("u1", new JSONArray().put(entry(0, "isgroup")).put(entry(StatisticConstants.VIP_ID, "VIP"))
                .put(entry(StatisticConstants.MANAGER_ID, "Cloud")).put(entry(101, "Scanner"))
                .put(entry(StatisticConstants.SETTING_ID, "Settings")));
        AppContext.getInstance().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_ACCESS_TOKEN, "tok1");
        HomeActivity home = tab("mine");
        GridView grid = find(home.getHomeNavigator().getRootView(), GridView.class);
        until("the account's entries", () -> grid.getAdapter().getCount() == 5);

        assertEquals(AppStoreUtil.getVipUrl(), tapped(home, grid, 1).getStringExtra(WebViewVipActivity.EXTRA_URL));
        assertEquals(SERVER.url() + "/appstore/app-detail?id=101", tapped(home, grid, 3).getStringExtra(WebViewVipActivity.EXTRA_URL));
        assertEquals(SettingsActivity.class.getName(), tapped(home, grid, 4).getComponent().getClassName());
        assertNull("a header opens nothing", tapped(home, grid, 0));
        tapped(home, grid, 2);
        assertEquals(AppContext.getInstance().getModule("foxit_cloud"), home.getActiveModule());

        home = tab("mine");
        tap(find(home.getHomeNavigator().getRootView(), android.widget.Button.class, "Sign out"));
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertNull("no account page", find(home.getHomeNavigator().getRootView(), android.widget.Button.class, "mine"));
        assertEquals(AppContext.getInstance().getModule("local"), home.getActiveModule());
    }

    @Test
    public void aFailedFetchKeepsTheEntriesShownAndSaysSo() throws Exception {
        SERVER.reset();
        SERVER.addUser("tok1", "u1", "ann@example.com", "Ann", "Lee");
        SERVER.myApps.put("u1", new JSONArray().put(entry(101, "Scanner")));
        AppContext.getInstance().getPreferences().putString(AccountManager.ACCOUNT, AccountManager.KEY_ACCESS_TOKEN, "tok1");
        HomeActivity home = tab("mine");
        GridView grid = find(home.getHomeNavigator().getRootView(), GridView.class);
        until("the account's entries", () -> grid.getAdapter().getCount() == 1);

        SERVER.reset(); // the account's token has expired
        tap(find(home.getHomeNavigator().getRootView(), android.widget.Button.class, "local"));
        tap(find(home.getHomeNavigator().getRootView(), android.widget.Button.class, "mine"));
        String error = RuntimeEnvironment.getApplication().getString(R.string.cpdf_internet_connection_err);
        until("the error shown", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, grid.getAdapter().getCount());
    }

    private static JSONObject entry(int id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    /** Taps the entry; what it started, if anything. */
    private static Intent tapped(HomeActivity home, GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void theVipEntryShowsWhenMembershipEndsAndGroupHeadersShow() {
        UserInfoStore store = new UserInfoStore(AppContext.getInstance().getPreferences());
        store.setVipUser(true);
        store.setVipValidTime("2027-03-01 00:00:00");
        HomeItem vip = new HomeItem(new HomeItem.Info(StatisticConstants.VIP_ID, "VIP", "", false));
        HomeItem group = new HomeItem(new HomeItem.Info(0, "isgroup", "", false));
        AppGridAdapter adapter = new AppGridAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(vip, group));
        LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());

        View row = adapter.getView(0, null, parent);
        assertEquals("2027-03-01到期", ((TextView) row.findViewById(R.id._71000_application_griditem_fb_item_subname)).getText().toString());
        View header = adapter.getView(1, null, parent);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id._71000_application_griditem_top_view).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id._71000_application_griditem_fb_item_common_layout).getVisibility());
    }
}
