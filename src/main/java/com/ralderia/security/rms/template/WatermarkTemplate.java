package com.ralderia.security.rms.template;

import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.ralderia.security.rms.watermark.WatermarkSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A watermark edited for the watermark library and, when given, for a custom policy: saving keeps
 * it in the library (a file <name>.xml under TemplateManager.watermarkPath) and puts it into the
 * policy's app data, whose template file is then written again.
 */
public class WatermarkTemplate implements Template {
    private final PolicyDescriptor policy;

    /** @param policy the custom policy the watermark belongs to, or null */
    public WatermarkTemplate(PolicyDescriptor policy) {
        this.policy = policy;
    }

    @Override
    public void saveWatermark(WatermarkSettings watermark) {
        File dir = new File(TemplateManager.watermarkPath);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, watermark.getName() + ".xml"))) {
            out.write(watermark.getXml().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        TemplateManager.getInstance().addWatermark(watermark);
        if (policy != null) {
            Map<String, String> data = new HashMap<String, String>();
            if (policy.getEncryptedAppData() != null) {
                for (Map.Entry<String, String> entry : policy.getEncryptedAppData().entrySet()) {
                    if (!entry.getKey().trim().startsWith("FXRMSDWM-")) {
                        data.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            data.put("FXRMSDWM-" + watermark.getName() + "_LCID_" + 1034, watermark.getXml());
            policy.setEncryptedAppData(data);
            ((TemplateManager) TemplateManager.getInstance()).saveTemplate(policy, null);
        }
    }
}
