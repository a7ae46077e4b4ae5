package com.ralderia.security.rms.watermark;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads a watermark of the watermark library: a file <name>.xml holding its XML. */
public class WatermarkReader {
    private WatermarkReader() {
    }

    /** The watermark, named after its file; null when the file can't be read. */
    public static WatermarkSettings read(File file) {
        try {
            WatermarkSettings watermark = new WatermarkSettings();
            watermark.setXml(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), false);
            String name = file.getName();
            watermark.setName(name.substring(0, name.length() - ".xml".length()));
            return watermark;
        } catch (IOException e) {
            return null;
        }
    }
}
