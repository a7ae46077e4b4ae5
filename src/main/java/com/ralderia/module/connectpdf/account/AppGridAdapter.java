/*
 * Fills a grid of HomeItem rows from a list it holds by reference. getView inflates a pad or phone
 * layout and picks one of three row kinds from the item's name: a normal row, an "isgroup" header,
 * or a hidden row. It then sets the badges and dividers and chooses an icon. Some fixed ids get
 * bundled drawables; any other id gets the default icon and then a remote URL chosen by the
 * device's icon type. For the VIP row it first works out a subtitle from the current user info and
 * writes it back into the item, then shows it.
 */
package com.ralderia.module.connectpdf.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.LogUtil;
import com.ralderia.home.items.HomeItem;
import com.ralderia.home.items.ViewFinder;
import com.ralderia.statistic.foxit.StatisticConstants;
import com.sohu.snsbridge.StringUtils;

import java.util.List;

@SuppressLint("NewApi")
public class AppGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    /**
     * May be null, in which case getCount reports 0 rows and getItem returns null.
     */
    private List<HomeItem> items;

    private Context context;

    public AppGridAdapter(Context cx, List<HomeItem> items) {
        // The list is kept as given, not copied, so changes made by the caller show up on the next
        // redraw.
        this.items = items;
        context = cx;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (items != null && items != null && items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (items != null && items != null && items != null) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view keeps the pad or phone layout chosen when it was first inflated. Every
        // visibility below is therefore set on each call, so no state carries over from an earlier
        // row.
        if (view == null) {
            if(AppContext.getInstance().getDeviceInfo().isPad()){
                view = View.inflate(context, R.layout._71000_application_griditem_pad, null);
            }
            else{
                view = View.inflate(context, R.layout._71000_application_griditem_phone, null);
            }
        }
        ImageView iconView = (ImageView) ViewFinder.find(view, R.id._71000_application_griditem_fb_item_icon);
        TextView nameView = (TextView) ViewFinder.find(view, R.id._71000_application_griditem_fb_item_name);
        TextView nSubNameView = (TextView) ViewFinder.find(view, R.id._71000_application_griditem_fb_item_subname);
        ImageView hotIcon = (ImageView) ViewFinder.find(view, R.id._71000_application_griditem_hot_item_icon);
        View groupView = ViewFinder.find(view, R.id._71000_application_griditem_top_view);
        groupView.setClickable(false);
        View item_line = ViewFinder.find(view, R.id._71000_application_griditem_divider_line);
        item_line.setClickable(false);
        View item_line1 = ViewFinder.find(view, R.id._71000_application_griditem_divider_line1);
        groupView.setClickable(false);
        RelativeLayout relativeLayout = (RelativeLayout) ViewFinder.find(view, R.id._71000_application_griditem_fb_item_common_layout);


        HomeItem c = (HomeItem) getItem(position);
        if (c.getInfo().isHot()) {
            hotIcon.setVisibility(View.VISIBLE);
        } else {
            hotIcon.setVisibility(View.GONE);
        }
        // Only the last row shows the bottom divider. With five items, position 4 shows it and
        // positions 0 to 3 hide it.
        if (position == items.size() - 1) {
            item_line1.setVisibility(View.VISIBLE);
        } else {
            item_line1.setVisibility(View.GONE);
        }

        // A non-empty name other than "isgroup" gives a normal row. "isgroup" shows the header
        // view and hides the content layout. A null or empty name hides the whole cell.
        if (!StringUtils.isEmpty(c.getInfo().getName()) && !("isgroup".equals(c.getInfo().getName()))) {
            view.setVisibility(View.VISIBLE);
            groupView.setVisibility(View.GONE);
            groupView.setClickable(false);
            relativeLayout.setVisibility(View.VISIBLE);
        } else if("isgroup".equals(c.getInfo().getName())) {
            view.setVisibility(View.VISIBLE);
            groupView.setVisibility(View.VISIBLE);
            groupView.setClickable(false);
            relativeLayout.setVisibility(View.GONE);
        }else{
            view.setVisibility(View.GONE);
            groupView.setVisibility(View.GONE);
            groupView.setClickable(false);
            relativeLayout.setVisibility(View.GONE);
        }

        // hideDivider is read per item, so callers can drop the row divider for single rows, such
        // as the last one in a group.
        if(c.hideDivider){
            item_line.setVisibility(View.GONE);
        } else{
            item_line.setVisibility(View.VISIBLE);
        }


        // These ids are checked before the remote icons, so their bundled drawables win even when
        // the item also has icon URLs.
        if (StatisticConstants.SETTING_ID == c.getInfo().getId()) {
            Glide.with(context)
                    .load(R.drawable._72000_newlogin_mine_setting_icon)
                    .placeholder(R.drawable._72000_newlogin_application_default_icon)
                    .into(iconView);
        } else if (StatisticConstants.HELP_ID == c.getInfo().getId()) {
            Glide.with(context)
                    .load(R.drawable._72000_newlogin_mine_help_icon)
                    .placeholder(R.drawable._72000_newlogin_application_default_icon)
                    .into(iconView);
        } else if (StatisticConstants.MANAGER_ID == c.getInfo().getId()) {
            Glide.with(context)
                    .load(R.drawable._82000_foxitcloud_mine_manager_icon)
                    .placeholder(R.drawable._72000_newlogin_application_default_icon)
                    .into(iconView);
        }  else if (StatisticConstants.TRANSFER_HISTORY_ID == c.getInfo().getId()) {
            Glide.with(context)
                    .load(R.drawable._84000_fx_transfer_history_icon)
                    .placeholder(R.drawable._72000_newlogin_application_default_icon)
                    .into(iconView);
        } else if (StatisticConstants.VIP_ID == c.getInfo().getId()) {
                Glide.with(context)
                        .load(R.drawable._81000_foxit_vip_icon)
                        .placeholder(R.drawable._72000_newlogin_application_default_icon)
                        .into(iconView);
                // VIP members see the part of the valid time before the first space, with a fixed
                // suffix; for a stored value "A B" the subtitle becomes "A" plus that suffix. The
                // subtitle is stored in the item and persists after this call.
                if(AppContext.getInstance().getUserInfo().isVipUser()){
                    try {
                        c.getInfo().setSubtitle(AppContext.getInstance().getUserInfo().getVipValidTime().split(" ")[0] + "到期");
                    }catch (Exception e){
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());

                        // If the valid time cannot be split, for example when it is null, the
                        // subtitle becomes a single space so the row keeps its height.
                        c.getInfo().setSubtitle(" ");
                    }
                }else{
                    c.getInfo().setSubtitle(AppContext.getInstance().getResources().getString(R.string.string_foxit_not_vip_tip));
                }
        } else {
            // For an icon type outside 1–6, or an empty URL, the row shows the default icon.
            Glide.with(context)
                    .load(R.drawable._72000_newlogin_application_default_icon)
                    .into(iconView);
            // The default drawable is loaded first so a recycled cell never shows the previous
            // row's icon while the remote image loads. The device icon type then selects which of
            // the six URLs to use.
            switch (AppContext.getInstance().getDeviceInfo().getIconType()) {
                case 1:
                    if (StringUtils.isNotEmpty(c.getInfo().getIconUrl1())) {
                        Glide.with(context)
                                .load(c.getInfo().getIconUrl1())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(iconView);
                    }
                    break;
                case 2:
                    if (StringUtils.isNotEmpty(c.getInfo().getIconUrl2())) {
                        Glide.with(context)
                                .load(c.getInfo().getIconUrl2())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(iconView);
                    }
                    break;
                case 3:
                    if (StringUtils.isNotEmpty(c.getInfo().getIconUrl3())) {
                        Glide.with(context)
                                .load(c.getInfo().getIconUrl3())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(iconView);
                    }
                    break;
                case 4:
                    if (StringUtils.isNotEmpty(c.getInfo().getIconUrl4())) {
                        Glide.with(context)
                                .load(c.getInfo().getIconUrl4())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(iconView);
                    }
                    break;
                case 5:
                    if (StringUtils.isNotEmpty(c.getInfo().getIconUrl5())) {
                        Glide.with(context)
                                .load(c.getInfo().getIconUrl5())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(iconView);
                    }
                    break;
                case 6:
                    if (StringUtils.isNotEmpty(c.getInfo().getIconUrl6())) {
                        Glide.with(context)
                                .load(c.getInfo().getIconUrl6())
                                .placeholder(R.drawable._72000_newlogin_application_default_icon)
                                .into(iconView);
                    }
                    break;
                default:
                    break;
            }
        }
        // Set after the icon branch because the VIP branch may have just replaced the subtitle.
        nameView.setText(c.getInfo().getName());
        nSubNameView.setText(c.getInfo().getSubtitle());
        return view;
    }

    /**
     * Only swaps the list reference; the grid shows the new rows once notifyDataSetChanged is
     * called.
     */
    public void setItems(List<HomeItem> items) {
        this.items = items;
    }
}
