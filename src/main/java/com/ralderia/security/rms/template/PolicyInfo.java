package com.ralderia.security.rms.template;

import com.ralderia.security.rms.watermark.WatermarkSettings;

import java.util.ArrayList;

/** What the user chose for a new policy: who gets which rights, and the options. */
public class PolicyInfo {
    public static class RightsInfo {
        private final ArrayList<RightsGroup> rightsGroups;

        public RightsInfo(ArrayList<RightsGroup> rightsGroups) {
            this.rightsGroups = rightsGroups;
        }

        public ArrayList<RightsGroup> getRightsGroups() {
            return rightsGroups;
        }
    }

    public static class OptionsInfo {
        private final ArrayList<OptionGroup> optionGroups;
        private final WatermarkSettings watermark;

        public OptionsInfo(ArrayList<OptionGroup> optionGroups, WatermarkSettings watermark) {
            this.optionGroups = optionGroups;
            this.watermark = watermark;
        }

        public ArrayList<OptionGroup> getOptionGroups() {
            return optionGroups;
        }

        /** The watermark of the watermark option, or null. */
        public WatermarkSettings getWatermark() {
            return watermark;
        }
    }

    private final RightsInfo rightsInfo;
    private final OptionsInfo optionsInfo;

    public PolicyInfo(RightsInfo rightsInfo, OptionsInfo optionsInfo) {
        this.rightsInfo = rightsInfo;
        this.optionsInfo = optionsInfo;
    }

    public RightsInfo getRightsInfo() {
        return rightsInfo;
    }

    public OptionsInfo getOptionsInfo() {
        return optionsInfo;
    }
}
