package com.ralderia.security.rms.template;

import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.ralderia.security.rms.watermark.WatermarkSettings;

import java.util.ArrayList;

/**
 * The user's custom RMS policies (kept as template files) and watermarks, and what a policy allows.
 */
public interface TemplateStore {
    PolicyDescriptor createDescriptor(String name, String description, PolicyInfo policyInfo);

    void loadTemplates(LoadCallback callback);

    ArrayList<PolicyDescriptor> getTemplates();

    void removeTemplate(PolicyDescriptor descriptor, LoadCallback callback);

    WatermarkSettings getWatermark(PolicyDescriptor descriptor);

    void loadWatermarks(LoadCallback callback);

    ArrayList<WatermarkSettings> getWatermarks();

    void addWatermark(WatermarkSettings watermark);

    void removeWatermark(WatermarkSettings watermark, LoadCallback callback);

    ArrayList<String> getViewUsers(PolicyDescriptor descriptor);

    ArrayList<String> getEditorUsers(PolicyDescriptor descriptor);

    ArrayList<String> getOwnerUsers(PolicyDescriptor descriptor);

    boolean hasExpiry(PolicyDescriptor descriptor);

    String getReferrer(PolicyDescriptor descriptor);

    String getExpiryDateText(PolicyDescriptor descriptor);

    String getExpiryTimeText(PolicyDescriptor descriptor);

    boolean isExportable(PolicyDescriptor descriptor);

    boolean hasWatermark(PolicyDescriptor descriptor);

    boolean canExtract(PolicyDescriptor descriptor);

    boolean canComment(PolicyDescriptor descriptor);

    boolean canPrint(PolicyDescriptor descriptor);
}
