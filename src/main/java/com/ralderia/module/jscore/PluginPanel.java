package com.ralderia.module.jscore;

import com.ralderia.app.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The plug-in panel's entries, one a pin kind. An entry is on (iconIndex 1) while its pin is the
 * one being placed; clicking it turns it over and starts or stops placing that pin.
 */
class PluginPanel
{
    JSC_ToolHandler toolHandler;
    List<PanelItem> items = new ArrayList<PanelItem>();

    PluginPanel(JSC_ToolHandler toolHandler)
    {
        this.toolHandler = toolHandler;
    }

    PanelItem findItem(String pinId)
    {
        for (PanelItem item : items)
        {
            if (CommonUtil.isEqual(item.id, pinId))
            {
                return item;
            }
        }
        return null;
    }

    void toggleItem(PanelItem item)
    {
        item.iconIndex = item.iconIndex == 0 ? 1 : 0;
    }

    void onItemClicked(PanelItem item)
    {
        toggleItem(item);
        PinData pin = toolHandler.pinTool.findPin(item.id);
        if (pin != null)
        {
            toolHandler.pinTool.togglePin(pin);
        }
    }
}
