package com.ralderia.security.rms.watermark;

import android.graphics.Color;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A watermark by its name and its XML: a WatermarkSettings element with a TextMarkup for each of
 * its texts (the text, then Font, Color, TextAlign, Rotation, Opacity, Scale, PageRange and
 * Location).
 */
public class WatermarkSettings {
    private String name;
    private String xml;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getXml() {
        return xml;
    }

    /** The watermark's XML; fromPolicy tells one kept in a policy's app data from the built-in one. */
    public void setXml(String xml, boolean fromPolicy) {
        this.xml = xml;
    }

    /** Watermarks are the same when their names and XML are. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WatermarkSettings)) {
            return false;
        }
        WatermarkSettings other = (WatermarkSettings) o;
        return equal(name, other.name) && equal(xml, other.xml);
    }

    @Override
    public int hashCode() {
        return (name != null ? name.hashCode() : 0) * 31 + (xml != null ? xml.hashCode() : 0);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The watermark's texts, read from its XML; none when it has no XML or can't be read. */
    public List<WatermarkItem> getItems() {
        List<WatermarkItem> items = new ArrayList<WatermarkItem>();
        if (xml == null || xml.length() == 0) {
            return items;
        }
        Document document;
        try {
            document = DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            return items;
        }
        for (Element markup : (List<Element>) document.getRootElement().elements("TextMarkup")) {
            WatermarkItem item = new WatermarkItem();
            item.name = markup.attributeValue("name", "");
            item.setText(markup.getText().replace("&#x0D;&#x0A;", "\n"));
            Element font = markup.element("Font");
            if (font != null) {
                item.setFontName(font.attributeValue("name", ""));
                item.setFontSize(number(font, "size", 24));
                item.underline = number(font, "underline", 0) != 0;
            }
            Element color = markup.element("Color");
            if (color != null) {
                item.setTextColor(Color.rgb((int) number(color, "r", 0), (int) number(color, "g", 0), (int) number(color, "b", 0)));
            }
            item.align = (int) value(markup, "TextAlign", 0);
            item.setRotation((int) value(markup, "Rotation", 0));
            item.setOpacity((int) value(markup, "Opacity", 100));
            item.setScalePercent((int) value(markup, "Scale", 0));
            Element range = markup.element("PageRange");
            if (range != null) {
                item.pageFrom = (int) number(range, "from", 1);
                item.pageTo = (int) number(range, "to", 1);
                item.pageRangeType = (int) number(range, "type", 0);
                item.pageSubset = (int) number(range, "subtype", 0);
            }
            Element location = markup.element("Location");
            if (location != null) {
                item.setPosition((int) number(location, "type", 0));
                item.setUnitType((int) number(location, "unit", 1));
                item.setHorizontalOffset(number(location, "horizvalue", 0));
                item.setVerticalOffset(number(location, "vertvalue", 0));
            }
            items.add(item);
        }
        return items;
    }

    /** The XML of these texts; line breaks are kept as the encoded CRLF. */
    public void setItems(List<WatermarkItem> items) {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("WatermarkSettings").addAttribute("version", "1");
        for (WatermarkItem item : items) {
            Element markup = root.addElement("TextMarkup").addAttribute("name", item.name);
            markup.addText(item.getText().replace("\n", "&#x0D;&#x0A;"));
            markup.addElement("Font").addAttribute("name", item.getFontName())
                    .addAttribute("size", String.valueOf(Math.round(item.getFontSize())))
                    .addAttribute("underline", item.underline ? "1" : "0");
            markup.addElement("Color").addAttribute("b", String.valueOf(Color.blue(item.getColor())))
                    .addAttribute("g", String.valueOf(Color.green(item.getColor())))
                    .addAttribute("r", String.valueOf(Color.red(item.getColor())));
            markup.addElement("TextAlign").addAttribute("value", String.valueOf(item.align));
            markup.addElement("Rotation").addAttribute("value", String.valueOf(item.getRotation()));
            markup.addElement("Opacity").addAttribute("value", String.valueOf(item.getTransparency()));
            markup.addElement("Scale").addAttribute("value", String.valueOf(item.getScalePercent()));
            markup.addElement("PageRange").addAttribute("from", String.valueOf(item.pageFrom))
                    .addAttribute("subtype", String.valueOf(item.pageSubset))
                    .addAttribute("to", String.valueOf(item.pageTo))
                    .addAttribute("type", String.valueOf(item.pageRangeType));
            markup.addElement("Location").addAttribute("horizvalue", String.valueOf(item.getHorizontalOffset()))
                    .addAttribute("type", String.valueOf(item.getPosition()))
                    .addAttribute("unit", String.valueOf(item.getUnitType()))
                    .addAttribute("vertvalue", String.valueOf(item.getVerticalOffset()));
        }
        xml = document.asXML();
    }

    private static float value(Element markup, String name, float fallback) {
        Element element = markup.element(name);
        return element != null ? number(element, "value", fallback) : fallback;
    }

    private static float number(Element element, String attribute, float fallback) {
        try {
            return Float.parseFloat(element.attributeValue(attribute));
        } catch (NullPointerException | NumberFormatException e) {
            return fallback;
        }
    }
}
