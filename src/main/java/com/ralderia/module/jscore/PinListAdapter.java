/*
 * Binds the PluginPanel's items to list rows, each showing the item's title and icon and passing a
 * click back to the panel. An icon not yet cached on its item is loaded on a background thread,
 * stored on the item and shown on the UI thread. The view's tag guards against showing it in a row
 * that has since been reused. Counts come straight from panel.items, so changes to that list
 * appear after notifyDataSetChanged.
 */
package com.ralderia.module.jscore;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;

class PinListAdapter extends BaseAdapter
{
    PluginPanel panel;
    Context context;

    protected PinListAdapter(Context context, PluginPanel panel)
    {
        this.context = context;
        this.panel = panel;
    }

    @Override
    public int getCount()
    {
        int cnt = panel.items.size();
        return cnt;

    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container)
    {
        // Reuses the recycled row when one is given; a new row is inflated only when there is
        // none.
        LinearLayout listItem = (LinearLayout) convertView;
        if (listItem == null)
        {
            listItem = (LinearLayout) View.inflate(context, R.layout._50400_js_plugin_panel_list_item, null);
        }
        final PanelItem item = panel.items.get(position);
        // The density-suffixed path is built here, before the background load starts.
        final String iconPath = AnnotJsHelper.appendDensitySuffix(item.iconName);
        final JSC_SpotImageView icon = (JSC_SpotImageView) listItem.findViewById(R.id.js_plugin_list_item_icon);
        TextView name = (TextView) listItem.findViewById(R.id.js_plugin_list_item_text);
        name.setText(item.title);
        icon.iconIndex = item.iconIndex;
        // The tag records which item the row shows now, so a late icon can tell whether the row
        // has been reused for another item.
        icon.setTag(item);
        // A cached drawable is shown at once; otherwise the row is blanked so a recycled row does
        // not show another item's icon while loading.
        if (item.drawable != null)
        {
            icon.setImageDrawable(item.drawable);
        }
        else
        {
            // the icon has not been loaded yet:
            // load it in the background, then cache it on the item
            // and show it in the view
            icon.setImageDrawable(null);
            AppContext.getInstance().getThreadManager().runInBackground(new Runnable()
            {

                @Override
                public void run()
                {
                    final BitmapDrawable drawable = AnnotJsHelper.loadDrawable(iconPath);
                    AppContext.getInstance().getThreadManager().runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // A failed load caches nothing, so the next bind of this item tries
                            // again.
                            if (drawable != null)
                            {
                                // Cached on the item even if the row now shows another item, so
                                // later binds skip the load.
                                item.drawable = drawable;
                                if (icon.getTag() == item)
                                {
                                    icon.setImageDrawable(drawable);
                                }
                            }
                        }
                    });
                }
            });
        }
        // Set on every bind, so a recycled row reports the item it now shows.
        listItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                panel.onItemClicked(item);
            }
        });
        return listItem;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

}
