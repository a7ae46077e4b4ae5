package com.ralderia.security.rms.template;

import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.TemplateDescriptor;

/** The protection picked: a template (null for none) or a custom policy. */
public class RMS_PolicyPickerResult {
    public enum PolicyPickerResultType {
        Custom,
        Template
    }

    public TemplateDescriptor template;
    public PolicyDescriptor policy;
    public PolicyPickerResultType type;
}
