package com.ralderia.security.rms.template;

import com.microsoft.rightsmanagement.UserRights;

import org.dom4j.Document;
import org.dom4j.Element;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Reads the parts of an XrML rights template that TemplateXmlWriter writes; null for a part it lacks. */
public class TemplateXmlReader {
    private TemplateXmlReader() {
    }

    private static Element body(Document document) {
        return document.getRootElement().element("BODY");
    }

    private static String text(Document document, String name) {
        Element body = body(document);
        Element element = body != null ? body.element(name) : null;
        return element != null ? element.getText() : null;
    }

    public static Date readExpiry(Document document) {
        Element body = body(document);
        Element validity = body != null ? body.element("VALIDITYTIME") : null;
        if (validity == null || validity.element("UNTIL") == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(TemplateXmlWriter.VALIDITY_FORMAT, Locale.US).parse(validity.elementText("UNTIL"));
        } catch (ParseException e) {
            return null;
        }
    }

    public static String readIssuer(Document document) {
        Element body = body(document);
        Element issuer = body != null ? body.element("ISSUER") : null;
        Element object = issuer != null ? issuer.element("OBJECT") : null;
        return object != null ? object.elementText("NAME") : null;
    }

    public static String readName(Document document) {
        return text(document, "NAME");
    }

    public static String readDescription(Document document) {
        return text(document, "DESCRIPTION");
    }

    public static String readReferrer(Document document) {
        return text(document, "REFERRER");
    }

    /** The type of the work's object id. */
    public static String readWork(Document document) {
        Element body = body(document);
        Element work = body != null ? body.element("WORK") : null;
        Element object = work != null ? work.element("OBJECT") : null;
        Element id = object != null ? object.element("ID") : null;
        return id != null ? id.attributeValue("type") : null;
    }

    public static ArrayList<UserRights> readUserRights(Document document) {
        Element body = body(document);
        Element work = body != null ? body.element("WORK") : null;
        Element group = work != null ? work.element("RIGHTSGROUP") : null;
        Element list = group != null ? group.element("RIGHTSLIST") : null;
        if (list == null) {
            return null;
        }
        ArrayList<UserRights> rights = new ArrayList<UserRights>();
        for (Element set : (List<Element>) list.elements("RIGHTSET")) {
            ArrayList<String> users = new ArrayList<String>();
            for (Element user : (List<Element>) set.elements("USER")) {
                users.add(user.getText());
            }
            ArrayList<String> granted = new ArrayList<String>();
            for (Element right : (List<Element>) set.elements("RIGHT")) {
                granted.add(right.getText());
            }
            rights.add(new UserRights(users, granted));
        }
        return rights;
    }

    public static Map<String, String> readAppData(Document document) {
        Element body = body(document);
        Element appData = body != null ? body.element("APPDATA") : null;
        if (appData == null) {
            return null;
        }
        Map<String, String> data = new HashMap<String, String>();
        for (Element item : (List<Element>) appData.elements("ITEM")) {
            data.put(item.attributeValue("name"), item.getText());
        }
        return data;
    }
}
