package com.ralderia.module.connectpdf.account;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.home.items.HomeItem;
import com.ralderia.statistic.foxit.StatisticConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppGridAdapterTest {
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
