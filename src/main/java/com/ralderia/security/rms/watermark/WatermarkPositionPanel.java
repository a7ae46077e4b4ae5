/*
 * Lets the user pick a watermark's place on a three-by-three grid by choosing its vertical and
 * horizontal parts one at a time. The main screen shows two labels for the current row and column.
 * Tapping a label switches the same panel to a three-row list. Picking a row rewrites the shared
 * position, tells the listener and marks the new row. The back item returns to the main screen,
 * which recomputes the labels. The mode, position and items fields are shared by the click
 * handlers, setMode, populateItems and PositionAdapter.
 */
package com.ralderia.security.rms.watermark;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.app.AppContext;
import com.ralderia.app.util.AppResource;

import java.util.ArrayList;

/**
 * Get and set the position of watermark
 */

public class WatermarkPositionPanel
{
    /**
     * Inflated panel layout handed out by getRootView; every other view field is found inside it,
     * so initViews must run before any of them is used.
     */
    private View rootView;

    private View positionTitle;

    private View specificTitle;

    private View specificBack;

    private LinearLayout mainSelectLayout;

    private TextView verticalLabel;

    private TextView horizontalLabel;

    private ListView specificList;

    /**
     * Rows of the list screen, rebuilt by populateItems and read directly by PositionAdapter, so
     * any change must be followed by notifyDataSetChanged.
     */
    private ArrayList<PositionItem> items; //watermark position

    private PositionAdapter adapter; //for specific select layout

    /**
     * Read by the list's click handler to decide which half of position a pick replaces.
     */
    private int mode; //mode	{0,1,2} 0:mainSelect, 1:vertical, 2:horizontal

    /**
     * The column is position / 3 and the row is position % 3; for example 7 is column 2 (right),
     * row 1 (center).
     */
    private int position; //position{0 - 8} 0:LeftTop, 1:LeftCenter, 2:LeftBottom  3:MiddleTop, 4:MiddleCenter, 5:MiddleBottom,6:RightTop, 7:RightCenter, 8:RightBottom

    public WatermarkPositionPanel(Context context, int initialPosition)
    {
        initViews(context);
        // initAdapter attaches to specificList, so it must come after initViews.
        initAdapter();
        // Assigned before setMode(0), because mode 0 calls updateLabels, which reads position.
        position = initialPosition;
        setMode(0);
        bindListeners();
    }

    private void initViews(Context context)
    {
        rootView = View.inflate(context, AppResource.getResourceId(AppResource.R2.layout, "_50000_rms_watermark_location_panel",R.layout._50000_rms_watermark_location_panel),
                null);
        positionTitle = rootView
                .findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_watermark_position_title",R.id.rms_watermark_position_title));
        specificTitle = rootView.findViewById(
                AppResource.getResourceId(AppResource.R2.id, "rms_watermark_position_specific_title",R.id.rms_watermark_position_specific_title));
        specificBack = rootView.findViewById(
                AppResource.getResourceId(AppResource.R2.id, "rms_watermark_position_specific_title_back_item",R.id.rms_watermark_position_specific_title_back_item));
        mainSelectLayout = (LinearLayout) rootView.findViewById(
                AppResource.getResourceId(AppResource.R2.id, "rms_watermark_position_main_select_layout",R.id.rms_watermark_position_main_select_layout));
        verticalLabel = (TextView) rootView
                .findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_watermark_position_vertical",R.id.rms_watermark_position_vertical));
        horizontalLabel = (TextView) rootView
                .findViewById(AppResource.getResourceId(AppResource.R2.id, "rms_watermark_position_horizontal",R.id.rms_watermark_position_horizontal));
        specificList = (ListView) rootView.findViewById(
                AppResource.getResourceId(AppResource.R2.id, "rms_watermark_position_specific_select_layout",R.id.rms_watermark_position_specific_select_layout));

    }

    public View getRootView()
    {
        return rootView;
    }

    private void initAdapter()
    {
        items = new ArrayList<PositionItem>();
        adapter = new PositionAdapter();
        specificList.setAdapter(adapter);

    }

    /**
     * @param {mode:(0)PositionModeMain,(1)PositionModeVertical,(2)PositionModeHorizontal}
     */
    private void setMode(int mode)
    {
        // Mode 0 shows the main layout and refreshes both labels, so coming back from the list
        // shows any pick made there. Modes 1 and 2 only swap visibility; the list contents come
        // from populateItems. Any other value just stores the field.
        this.mode = mode;
        if (mode == 0)
        {
            positionTitle.setVisibility(View.VISIBLE);
            specificTitle.setVisibility(View.GONE);
            mainSelectLayout.setVisibility(View.VISIBLE);
            specificList.setVisibility(View.GONE);
            updateLabels();
        }
        else if (mode == 2 || mode == 1)
        {
            positionTitle.setVisibility(View.GONE);
            specificTitle.setVisibility(View.VISIBLE);
            mainSelectLayout.setVisibility(View.GONE);
            specificList.setVisibility(View.VISIBLE);
        }

    }

    private void bindListeners()
    {
        // Each label tap switches to the list first, then fills it with three rows and marks the
        // current row (vertical) or column (horizontal).
        verticalLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setMode(1);
                populateItems(1, position);
            }
        });
        horizontalLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setMode(2);
                populateItems(2, position);
            }
        });
        specificBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Going back through setMode(0) recomputes the labels from position.
                setMode(0);
            }
        });
        specificList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id)
            {
                // Mode 1 keeps the column and replaces the row: position 7 with index 0 gives 7 /
                // 3 * 3 + 0 = 6 (right top). Mode 2 keeps the row and replaces the column:
                // position 7 with index 0 gives 7 % 3 + 0 = 1 (left center).
                int newPosition = position;
                if (mode == 1)
                {
                    newPosition = position / 3 * 3 + index;
                }
                else if (mode == 2)
                {
                    newPosition = position % 3 + 3 * index;
                }
                // Picking the row already marked does nothing, with no listener call and no
                // refresh. After a change the panel stays on the list and only the mark moves.
                if (position != newPosition)
                {
                    position = newPosition;
                    if (listener != null)
                    {
                        listener.onPositionChanged(position);
                    }
                    populateItems(mode, position);
                }
            }
        });
    }

    /**
     * The vertical label comes from the row (position % 3) and the horizontal label from the
     * column (position / 3). The default branches are reached only outside 0..8: for example 9
     * gives column 3, shown as Left, and -1 gives row -1, shown as Top.
     */
    private void updateLabels()
    {
        // get text
        switch (position % 3)
        {
            case 0: // top
            {
                verticalLabel.setText(R.string.rms_watermark_position_top);
                break;
            }
            case 1: // middle
            {
                verticalLabel.setText(R.string.rms_watermark_position_center);
                break;
            }
            case 2: // bottom
            {
                verticalLabel.setText(R.string.rms_watermark_position_bottom);
                break;
            }
            default:
            {
                verticalLabel.setText(R.string.rms_watermark_position_top);
                break;
            }
        }

        switch (position / 3)
        {
            case 0: // left
            {
                horizontalLabel.setText(R.string.rms_watermark_position_left);
                break;
            }
            case 1: // center
            {
                horizontalLabel.setText(R.string.rms_watermark_position_center);
                break;
            }
            case 2: // right
            {
                horizontalLabel.setText(R.string.rms_watermark_position_right);
                break;
            }
            default:
            {
                horizontalLabel.setText(R.string.rms_watermark_position_left);
                break;
            }
        }
    }

    /**
     * Optional; while it is null, picks change only the panel's own state.
     */
    private PositionChangeListener listener;

    public void setListener(PositionChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Rebuilds the three rows: top, center and bottom for mode 1, or left, center and right for
     * mode 2. It marks the row matching position; for example position 5 in mode 2 marks index 5 /
     * 3 = 1 (center). The shown code calls it only with mode 1 or 2.
     */
    private void populateItems(int mode, int position)
    {
        items.clear();
        int selected = 0;
        if (mode == 1)
        {
            selected = (position) % 3;
            items.add(new PositionItem(AppResource.getStringByName("rms_watermark_position_top", R.string.rms_watermark_position_top),
                    0, false));
            items.add(new PositionItem(AppResource.getStringByName("rms_watermark_position_center", R.string.rms_watermark_position_center),
                    1, false));
            items.add(new PositionItem(AppResource.getStringByName("rms_watermark_position_bottom", R.string.rms_watermark_position_bottom),
                    2, false));
        }
        else if (mode == 2)
        {
            selected = (position) / 3;
            items.add(new PositionItem(AppResource.getStringByName("rms_watermark_position_left", R.string.rms_watermark_position_left),
                    0, false));
            items.add(new PositionItem(AppResource.getStringByName("rms_watermark_position_center", R.string.rms_watermark_position_center),
                    1, false));
            items.add(new PositionItem(AppResource.getStringByName("rms_watermark_position_right", R.string.rms_watermark_position_right),
                    2, false));
        }
        // A position outside 0..8 can give an index outside 0..2, for example 9 in mode 2 gives 3,
        // and then no row is marked.
        if (selected >= 0 && selected <= 2)
        {
            items.get(selected).selected = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Serves the shared items list by index; the item id is just the index.
     */
    class PositionAdapter extends BaseAdapter
    {

        @Override
        public Object getItem(int position)
        {
            return getItemAt(position);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        public PositionItem getItemAt(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A row is inflated once with the activity from AppContext, its views are cached in a
            // ViewHolder tag, and recycled rows read the holder back instead of searching again.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = View.inflate(AppContext.getInstance().getActivity(), AppResource.getResourceId(AppResource.R2.layout, "_50000_rms_watermark_position_item",R.layout._50000_rms_watermark_position_item),
                        null);
                holder.textLabel = (TextView) convertView
                        .findViewById(R.id.rms_watermark_position_textview);
                holder.selectedImage = convertView.findViewById(R.id.rms_watermark_position_selected_img);
                convertView.setTag(holder);

            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textLabel.setText(getItemAt(position).text);
            // A marked row shows its image and blue text. Other rows hide the image with
            // INVISIBLE, which keeps its space in the layout, and use grey text.
            if (getItemAt(position).selected)
            {
                holder.selectedImage.setVisibility(View.VISIBLE);
                holder.textLabel.setTextColor(AppResource.getColor2("ui_color_blue_ff179cd8",R.color.ui_color_blue_ff179cd8));    
            }
            else
            {
                holder.selectedImage.setVisibility(View.INVISIBLE);
                holder.textLabel.setTextColor(AppResource.getColor2("ui_color_grey_ff212121",R.color.ui_color_grey_ff212121));
            }
            return convertView;
        }

    }

    /**
     * Cached child views of one list row, stored as the row's tag.
     */
    static class ViewHolder
    {
        TextView textLabel;

        View selectedImage;
    }

}
