package com.ralderia.security.rms.template;

import android.content.Context;

import com.foxit.mobile.pdf.lite.R;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.TemplateDescriptor;

import java.util.ArrayList;
import java.util.List;

/** A row of the template picker: no protection, a new custom policy, a title, a template, or a custom policy. */
class PickerItem {
    static final int NONE = 0;
    static final int TEMPLATE = 1;
    static final int TITLE = 2;
    static final int CUSTOM = 3;
    static final int ADD_CUSTOM = 4;

    String name;
    String description;
    PolicyDescriptor policy;
    TemplateDescriptor template;
    int type;
    boolean menuShown;
    boolean infoShown;

    private PickerItem(int type, String name, String description) {
        this.type = type;
        this.name = name;
        this.description = description;
    }

    PickerItem(TemplateDescriptor template) {
        this(TEMPLATE, template.getName(), template.getDescription());
        this.template = template;
    }

    PickerItem(PolicyDescriptor policy) {
        this(CUSTOM, policy.getName(), policy.getDescription());
        this.policy = policy;
    }

    static ArrayList<PickerItem> fromTemplates(List<TemplateDescriptor> templates) {
        ArrayList<PickerItem> items = new ArrayList<PickerItem>();
        if (templates != null) {
            for (TemplateDescriptor template : templates) {
                items.add(new PickerItem(template));
            }
        }
        return items;
    }

    static ArrayList<PickerItem> fromPolicies(ArrayList<PolicyDescriptor> policies) {
        ArrayList<PickerItem> items = new ArrayList<PickerItem>();
        if (policies != null) {
            for (PolicyDescriptor policy : policies) {
                items.add(new PickerItem(policy));
            }
        }
        return items;
    }

    static PickerItem createNoneItem(Context context) {
        return new PickerItem(NONE, context.getString(R.string.rms_picker_template_none), "");
    }

    /** The entry that makes a new custom policy ("Restricted Access" when it has no name). */
    static PickerItem createDefaultItem(Context context) {
        return new PickerItem(ADD_CUSTOM, context.getString(R.string.rms_picker_template_add_custom), "");
    }

    static PickerItem createTitle(String title) {
        return new PickerItem(TITLE, title, "");
    }

    boolean isCustom() {
        return type == CUSTOM;
    }

    boolean isAddCustom() {
        return type == ADD_CUSTOM;
    }

    boolean isNoTemplate() {
        return type == NONE;
    }

    boolean isTemplate() {
        return type == TEMPLATE;
    }

    boolean isTitle() {
        return type == TITLE;
    }

    boolean isSameAs(PickerItem other) {
        return other != null && other.type == type && (name == null ? other.name == null : name.equals(other.name));
    }

    String getDisplayName() {
        return name;
    }

    String getDescription() {
        return description;
    }
}
