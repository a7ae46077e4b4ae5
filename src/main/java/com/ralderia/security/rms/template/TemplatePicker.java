package com.ralderia.security.rms.template;

import android.view.View;

import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.TemplateDescriptor;

import java.util.List;

/** A list to pick the protection of a document from: none, a template of the organisation, or a custom policy. */
public interface TemplatePicker {
    void show(List<TemplateDescriptor> installedTemplates, TemplateDescriptor template,
            LoadCallback<RMS_PolicyPickerResult> callback, PickerListener listener);

    void show(List<TemplateDescriptor> installedTemplates, PolicyDescriptor policy,
            LoadCallback<RMS_PolicyPickerResult> callback, PickerListener listener);

    void addPolicy(PolicyDescriptor customPolicy);

    void updatePolicy(PolicyDescriptor oldCustomPolicy, PolicyDescriptor newCustomPolicy);

    /** The picker's view, for the host to show. */
    View getView();
}
