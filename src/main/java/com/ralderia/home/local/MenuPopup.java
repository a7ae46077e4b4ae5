package com.ralderia.home.local;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down menu of the home screen: rows with a text, each reporting its id (an R.id) as the
 * clicked item's id. Rows are found for setItemVisible by their text's string id.
 */
public class MenuPopup {
    public static class Item {
        public final int id;
        public final int textId;
        public boolean visible = true;
        public boolean selected;
        public int iconId;

        public Item(int id, int textId) {
            this.id = id;
            this.textId = textId;
        }
    }

    /** The popup window and the list it shows (kept after the menu closes). */
    public static class ListPopup extends PopupWindow {
        private final ListView listView;

        ListPopup(ListView listView) {
            super(listView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            this.listView = listView;
        }

        public ListView getListView() {
            return listView;
        }
    }

    protected final Context context;
    protected final List<Item> items = new ArrayList<>();
    public final ListPopup listPopup;
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return shown().size();
        }

        @Override
        public Object getItem(int position) {
            return shown().get(position);
        }

        @Override
        public long getItemId(int position) {
            return shown().get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            Item item = shown().get(position);
            view.setText(item.textId);
            view.setPadding(24, 24, 24, 24);
            view.setSelected(item.selected);
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.iconId, 0);
            return view;
        }
    };

    public MenuPopup(Context context) {
        this.context = context;
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(0xFFFFFFFF);
        listPopup = new ListPopup(listView);
    }

    protected Item addItem(Item item) {
        items.add(item);
        return item;
    }

    protected Item addItem(int id, int textId) {
        return addItem(new Item(id, textId));
    }

    private List<Item> shown() {
        List<Item> list = new ArrayList<>();
        for (Item item : items) {
            if (item.visible) {
                list.add(item);
            }
        }
        return list;
    }

    /** Shows or hides the row whose text is the string textId (no row: nothing happens). */
    public void setItemVisible(int textId, boolean visible) {
        for (Item item : items) {
            if (item.textId == textId) {
                item.visible = visible;
            }
        }
        adapter.notifyDataSetChanged();
    }

    protected void setVisibleById(int id, boolean visible) {
        for (Item item : items) {
            if (item.id == id) {
                item.visible = visible;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Marks the row at the index (of all rows) as the selected one. */
    public void select(int index) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = i == index;
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listPopup.getListView().setOnItemClickListener(listener);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        listPopup.setOnDismissListener(listener);
    }

    public void setFocusable(boolean focusable) {
        listPopup.setFocusable(focusable);
    }

    /** The width in dp. */
    public void setMenuWidth(int width) {
        listPopup.setWidth((int) (width * context.getResources().getDisplayMetrics().density));
    }

    public void showAsDropDown(View anchor) {
        listPopup.showAsDropDown(anchor);
    }

    /** Shows the menu in the parent's window, at its bottom for Gravity.BOTTOM. */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        listPopup.showAtLocation(parent, gravity, x, y);
    }

    public boolean isShowing() {
        return listPopup.isShowing();
    }

    public void dismiss() {
        listPopup.dismiss();
    }
}
