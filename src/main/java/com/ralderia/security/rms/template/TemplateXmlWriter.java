package com.ralderia.security.rms.template;

import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.UserRights;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Writes a custom policy as an XrML rights template: the root XrML holds a BODY with the issuer,
 * name, description, validity, referrer, the work with its rights (one RIGHTSET per group of users,
 * with its USERs and RIGHTs) and the app data (an ITEM per entry).
 */
public class TemplateXmlWriter {
    static final String VALIDITY_FORMAT = "yyyy-MM-dd'T'HH:mm";

    private TemplateXmlWriter() {
    }

    public static Document createDocument() {
        Document document = DocumentHelper.createDocument();
        document.addElement("XrML").addAttribute("version", "1.2");
        return document;
    }

    /** The policy's issuer: this app, as the templates it writes are its own. */
    public static void writeIssuer(Element body) {
        body.addElement("ISSUER").addElement("OBJECT").addAttribute("type", "Internal").addElement("NAME")
                .setText("PDF Reader");
    }

    public static void writeName(Element body, PolicyDescriptor descriptor) {
        body.addElement("NAME").setText(descriptor.getName());
    }

    public static void writeDescription(Element body, PolicyDescriptor descriptor) {
        body.addElement("DESCRIPTION").setText(descriptor.getDescription());
    }

    /** The end of the content's validity, when the policy has one. */
    public static void writeValidity(Element body, PolicyDescriptor descriptor) {
        if (descriptor.getContentValidUntil() != null) {
            body.addElement("VALIDITYTIME").addElement("UNTIL")
                    .setText(new SimpleDateFormat(VALIDITY_FORMAT, Locale.US).format(descriptor.getContentValidUntil()));
        }
    }

    public static void writeReferrer(Element body, PolicyDescriptor descriptor) {
        if (descriptor.getReferrer() != null) {
            body.addElement("REFERRER").setText(descriptor.getReferrer());
        }
    }

    public static void writeRights(Element rightsList, PolicyDescriptor descriptor) {
        for (UserRights userRights : descriptor.getUserRightsList()) {
            Element set = rightsList.addElement("RIGHTSET");
            for (String user : userRights.getUsers()) {
                set.addElement("USER").setText(user);
            }
            for (String right : userRights.getRights()) {
                set.addElement("RIGHT").setText(right);
            }
        }
    }

    public static void writeAppData(Element body, PolicyDescriptor descriptor) {
        Map<String, String> data = descriptor.getEncryptedAppData();
        if (data != null) {
            Element appData = body.addElement("APPDATA");
            for (Map.Entry<String, String> entry : data.entrySet()) {
                appData.addElement("ITEM").addAttribute("name", entry.getKey()).setText(entry.getValue());
            }
        }
    }

    /** Writes the template (UTF-8); the callback, if any, gets the file, or null when it could not be written. */
    public static void save(File file, Document document, LoadCallback callback) {
        boolean saved;
        try (OutputStream out = new FileOutputStream(file)) {
            XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
            writer.write(document);
            writer.flush();
            saved = true;
        } catch (IOException e) {
            saved = false;
        }
        if (callback != null) {
            callback.onResult(saved ? file : null);
        }
    }
}
