/*
 * Converts PDF annotations between the document model and a one-element XML form, and turns parsed
 * XML back into data the page can add as a new annotation. AnnotData.fromAnnot reads a DM_Annot
 * into string fields and toXml writes them out; fromXml and fillFromXml parse XML back into the
 * same fields. AnnotWrapper then serves those strings through the annotation-data interfaces,
 * parsing numbers, colors, points and flags on each call. addAnnotFromXml and addAnnot hand a
 * wrapper to insertAnnot, which loads the page asynchronously, adds the annotation and reports the
 * model object through callbacks. The remaining static helpers show a full-screen web dialog,
 * check an offline expiry deadline, describe the device, pick density-specific images and resolve
 * relative URLs.
 */
package com.ralderia.module.jscore;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.annot.circle.CIR_CIRAnnot;
import com.ralderia.annot.circle.CIR_SQAnnot;
import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.annot.ft.callout.CO_Annot;
import com.ralderia.annot.ft.typewriter.TW_Annot;
import com.ralderia.annot.ink.IA_Annot;
import com.ralderia.annot.inserttext.IST_Annot;
import com.ralderia.annot.line.LINE_Annot;
import com.ralderia.annot.polygon.PolygonAnnot;
import com.ralderia.annot.stamp.STP_Annot;
import com.ralderia.annot.text.TA_Annot;
import com.ralderia.annot.text.TextIconUtil;
import com.ralderia.annot.tm.highlight.HLT_Annot;
import com.ralderia.annot.tm.squiggly.SQG_Annot;
import com.ralderia.annot.textmarkup.strikeout.STO_Annot;
import com.ralderia.annot.tm.underline.UNL_Annot;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.DeviceUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.ConnectPdfHelper;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.view.dialog.popup.PopupDialog;
import com.ralderia.view.dialog.popup.listener.DismissCallback;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.jrsys.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Every member is static or a static nested class, so the helpers hold no state of their own and
 * depend only on their arguments and the AppContext singleton.
 */
public class AnnotJsHelper
{

    /**
     * Flat record of one annotation as strings, with one field per XML attribute or child element;
     * a null field means the item is absent, and toXml leaves it out of the output.
     */
    static class AnnotData{
        public String subject;
        public String type;
        public String name;
        public String modifiedDate;
        public String creationDate;
        public String flags;
        public String pageIndex;
        public String color;
        public String opacity;
        public String author;
        public String rect;
        public String contents;
        public String popupPage;
        public String popupDate;
        public String popupFlags;
        public String popupName;
        public String popupRect;
        public String popupOpen;
        public String icon;
        public String coords;
        public String lineWidth;
        public String borderStyle;
        public String dashes;
        public String startPoint;
        public String endPoint;
        public String headStyle;
        public String tailStyle;
        public String caption;
        /**
         * One string per ink stroke, each a run of "x,y;" pairs, as written by inkListToStrings
         * and read back by parseInkList.
         */
        public ArrayList<String> inkList;
        public String defaultStyle;
        public String richTextStyle;
        public String intent;
        public String callout;
        public String fringe;
        public String rotation;
        public String justification;
        public String extra = "";
        public String defaultAppearance;
        public String vertices;
        public String appearance;
        public String fileName;
        public String creation;
        public String modification;
        public String size;
        public String hexData;
        public String interiorColor;
        public String intensity;
        public String inReplyTo;
        public String replyType;
        public String cuserId;
        public String serverTime;
        public String serverTimeMod;
        public boolean enabled = true;

        /**
         * Fills the shared fields first, then a per-type branch keyed on the exact, case-sensitive
         * getType() value casts to the concrete class and adds that type's extra fields; any type
         * with no branch makes the method return null, which annotToXml turns into an empty
         * string.
         */
        static AnnotData fromAnnot(DM_Annot annot) {
            AnnotData annotData = new AnnotData();
            // An annotation with no stored user id is attributed to the account that is signed in
            // now.
            if (CommonUtil.isEmpty(annot.getCuserId())) {
                annotData.cuserId = AccountManager.getInstance().getUserId();
            } else {
                annotData.cuserId = annot.getCuserId();
            }
            // The XML element name is the lowercase type, e.g. "Underline" becomes "underline";
            // the two FreeText branches replace it with "freetext" and tell the variants apart
            // through the callout field.
            annotData.type = annot.getType().toLowerCase();
            annotData.subject = annot.getSubject();
            annotData.name = annot.getNM();
            annotData.modifiedDate = annot.getModifiedDate();
            annotData.creationDate = annot.getCreationDate();
            annotData.flags = flagsToString(annot.getFlags());
            annotData.pageIndex = Integer.toString(annot.getPage().getPageIndex());
            // Integer.toHexString drops leading zeros, so a color with a non-zero alpha byte gives
            // eight digits and substring(2) removes the alpha, e.g. 0xFF3366CC gives "ff3366cc"
            // and then "#3366cc"; a value with a zero alpha byte keeps its digits as they are.
            int swapedColor = PdfUtil.swapRedBlue(annot.getColor());
            String argb = Integer.toHexString(swapedColor);
            String rgb = argb.length() > 6 ? argb.substring(2) : argb;
            annotData.color = "#" + rgb;
            // Opacity is stored as 0 to 255 and written as a fraction; strings longer than five
            // characters are cut to four, e.g. 128 gives 0.5019608 and then "0.50", while 255
            // gives "1.0" and is kept whole.
            String strOpacity = Float.toString(annot.getOpacity()/255.0f);
            if(strOpacity.length()>5){
                String subStrOpacity = strOpacity.substring(0, 4);
                annotData.opacity = subStrOpacity;
            }
            else{
                annotData.opacity = strOpacity;
            }
            annotData.author = annot.getAuthor();
            annotData.rect = AnnotJsHelper.rectToString(annot.getBBox());
            annotData.contents = annot.getContents();
            annotData.inReplyTo = annot.getReplyTo();
            annotData.replyType = annot.getReplyType() != null ? annot.getReplyType().toLowerCase() : null;
            // The popup reuses the annotation's modified date, flags and page, starts closed and
            // gets a fresh generated name, so toXml always emits a popup element unless popupName
            // is cleared later, as the FileAttachment branch does.
            annotData.popupDate = annot.getModifiedDate();
            annotData.popupFlags = annotData.flags;
            annotData.popupName = PdfUtil.generateUuid(null);
            annotData.popupOpen = "false";
            annotData.popupPage = annotData.pageIndex;
            DM_RectF rect = annot.getBBox();
            // The popup box spans 180 units from the annotation's left edge and the 120 units
            // between the annotation's top and top + 120.
            DM_RectF popUpRect = new DM_RectF(rect.left, rect.top+120, rect.left+180, rect.top);
            annotData.popupRect = AnnotJsHelper.rectToString(popUpRect);
            if (annot.getType().equals("Underline")) {
                // Underline, Squiggly and StrikeOut take getCoords while Highlight takes
                // getQuadPoints; pointsToString turns each into one flat "x,y,x,y" list.
                annotData.coords = pointsToString(((UNL_Annot) annot).getCoords());

            }
            else if (annot.getType().equals("Highlight")) {
                annotData.coords = pointsToString(((HLT_Annot) annot).getQuadPoints());
            }
            else if (annot.getType().equals("Squiggly")) {
                annotData.coords = pointsToString(((SQG_Annot) annot).getCoords());
            }
            else if (annot.getType().equals("StrikeOut")) {
                STO_Annot strikeOut = (STO_Annot) annot;
                annotData.coords = pointsToString(strikeOut.getCoords());
                // An intent on a strikeout is written only when it is non-empty, so an empty
                // intent leaves the field null and the attribute out.
                if(strikeOut.getIntent() != null && strikeOut.getIntent().length() > 0){
                    annotData.intent = strikeOut.getIntent();
                }
            }
            else if (annot.getType().equals("Text")) {
                annotData.subject = annot.getSubject();
                TA_Annot text = (TA_Annot) annot;
                // The icon is stored by name, derived from the note's numeric icon type.
                annotData.icon = TextIconUtil.getIconName(text.getIconType());
            }
            else if (annot.getType().equals("Line")) {
                LINE_Annot line = (LINE_Annot) annot;
                annotData.intent = line.getIntent();
                annotData.borderStyle = borderStyleName(line.getBorderStyle());
                annotData.lineWidth = String.valueOf(line.getLineWidth());
                annotData.dashes = dashesToString(line.getDashes());
                // Index 0 of the ending points and ending styles is the start or head, index 1 the
                // end or tail; these map to the start/end and head/tail attributes that
                // getEndPoints and getLineEndingStyles read back in the same order.
                PointF start = line.getEndingPoints().get(0);
                PointF end = line.getEndingPoints().get(1);
                annotData.startPoint = String.valueOf(start.x) + "," + String.valueOf(start.y);
                annotData.endPoint = String.valueOf(end.x) + "," + String.valueOf(end.y);
                annotData.headStyle = line.getEndingStyles().get(0);
                annotData.tailStyle = line.getEndingStyles().get(1);
                // Stored as "yes" or "no" because hasCaption on the wrapper tests only for "yes".
                if(line.isCaption()) {annotData.caption = "yes";}
                else {annotData.caption = "no";}
            }
            else if (annot.getType().equals("Ink")) {
                IA_Annot ink = (IA_Annot) annot;
                annotData.borderStyle = borderStyleName(ink.getBorderStyle());
                annotData.lineWidth = String.valueOf(ink.getLineWidth());
                annotData.dashes = dashesToString(ink.getDashes());
                // Each stroke becomes one string of "x,y;" pairs.
                annotData.inkList = inkListToStrings(ink.getInkList());
            }
            else if (annot.getType().equals("FreeTextCallout")) {
                // Callout and typewriter annotations share the "freetext" element; only the
                // callout branch sets the callout attribute, which is what AnnotWrapper.getType
                // uses to tell them apart again.
                annotData.type = "freetext";
                CO_Annot callout = (CO_Annot) annot;
                annotData.intent = callout.getIntent();
                annotData.lineWidth = String.valueOf(callout.getLineWidth());
                annotData.headStyle = callout.getHeadStyle();
                annotData.tailStyle = callout.getTailStyle();
                annotData.dashes = dashesToString(callout.getDashes());
                annotData.rotation = "0";
                annotData.fringe = AnnotJsHelper.rectToString(((CO_Annot) annot).getRdRect());
                annotData.justification = "left";
                String fontName = callout.getFont();
                // The font size is cut to a whole number for both style strings, while
                // defaultAppearance keeps the raw float, e.g. 12.5 gives "12pt" in the styles but
                // "12.5 Tf" in the appearance.
                String fontSize = String.valueOf((int)callout.getFontSize());
                annotData.defaultAppearance = "/" + callout.getFont() + " " + callout.getFontSize() + " Tf";
                // Built from annotData.color while it is still set; the branch nulls color at its
                // end so that toXml writes no color attribute for free text.
                annotData.defaultStyle = String.format("font: %s %spt;color:%s",fontName, fontSize, annotData.color);
                // Unlike the border color above, two leading hex digits are dropped whenever the
                // string has more than two, and a result of nothing falls back to black, e.g.
                // "ff3366cc" gives "#3366cc".
                rgb = Integer.toHexString(PdfUtil.swapRedBlue(callout.getTextColor()));
                rgb = rgb.length() > 2 ? rgb.substring(2) : "";
                if(CommonUtil.isEmpty(rgb)){
                    rgb = "000000";
                }
                rgb = "#" + rgb;
                annotData.richTextStyle = String.format("text-align:left;font-size:%spt;font-style:normal;font-weight:normal;color:%s;font-family:%s",fontSize, rgb, fontName);
                // Six comma-separated numbers, start x,y then knee x,y then end x,y, which
                // getCalloutStart, getCalloutKnee and getCalloutEnd split apart again.
                annotData.callout = bezierToString(callout.getStartingPt(), callout.getKneePt(), callout.getEndingPt());
                annotData.color = null;
            }
            else if (annot.getType().equals("FreeTextTypewriter")) {
                annotData.type = "freetext";
                TW_Annot typeWriter = (TW_Annot) annot;
                annotData.intent = typeWriter.getIntent();
                annotData.lineWidth = String.valueOf(typeWriter.getLineWidth());
                annotData.dashes = dashesToString(typeWriter.getDashes());
                annotData.rotation = "0";
                annotData.justification = "left";
                String fontName = typeWriter.getFont();
                // Here the font size is not truncated, so 12.0 is written as "12.0pt";
                // parseStyleFontSize and Float.parseFloat read either form back.
                String fontSize = String.valueOf(typeWriter.getFontSize());
                annotData.defaultAppearance = "/" + typeWriter.getFont() + " " + typeWriter.getFontSize() + " Tf";
                annotData.defaultStyle = String.format("font: %s %spt;color:%s",fontName, fontSize, annotData.color);
                // Same text-color rule as the callout branch: drop two leading digits when longer
                // than two, fall back to "000000".
                rgb = Integer.toHexString(PdfUtil.swapRedBlue(typeWriter.getTextColor()));
                if(rgb.length()>2){
                    rgb = rgb.substring(2);
                }
                else{
                    rgb = "";
                }
                if(CommonUtil.isEmpty(rgb)){
                    rgb = "000000";
                }
                rgb = "#" + rgb;
                annotData.richTextStyle = String.format("text-align:left;font-size:%spt;font-style:normal;font-weight:normal;color:%s;font-family:%s",fontSize, rgb, fontName);
                annotData.color = null;
            }
            else if (annot.getType().equals("Circle")) {
                CIR_CIRAnnot circleAnnot = (CIR_CIRAnnot) annot;
                annotData.borderStyle = borderStyleName(circleAnnot.getBorderStyle());
                annotData.lineWidth = String.valueOf(circleAnnot.getLineWidth());
                annotData.dashes = dashesToString(circleAnnot.getDashes());
                // The fringe holds the RD insets as "left,bottom,right,top"; getContentRect on the
                // wrapper subtracts them from the box.
                annotData.fringe = AnnotJsHelper.rectToString(((CIR_CIRAnnot) annot).getRdRect());
            }
            else if (annot.getType().equals("Square")) {
                CIR_SQAnnot squareAnnot = (CIR_SQAnnot) annot;
                annotData.borderStyle = borderStyleName(squareAnnot.getBorderStyle());
                annotData.lineWidth = String.valueOf(squareAnnot.getLineWidth());
                annotData.dashes = dashesToString(squareAnnot.getDashes());
                annotData.fringe = AnnotJsHelper.rectToString(((CIR_SQAnnot) annot).getRdRect());
            }
            else if (annot.getType().equals("Caret")) {
                IST_Annot istAnnot = (IST_Annot)annot;
                annotData.intent = istAnnot.getIntent();
                annotData.fringe = AnnotJsHelper.rectToString(istAnnot.getRDRect());
            }
            else if(annot.getType().equals("Stamp")){
                STP_Annot stampAnnot = (STP_Annot)annot;
                // Stamps carry a fixed black 12pt Arial rich-text style and store their appearance
                // stream as the text of an appearance element.
                annotData.richTextStyle = "font-size:12pt;font-style:normal;font-weight:normal;color:#000000;font-family:Arial";
                annotData.appearance = stampAnnot.getStampStream();
            }
            else if(annot.getType().equals("FileAttachment")){
                FAT_Annot fatAnnot = (FAT_Annot)annot;
                // The icon name comes from the attachment's own lookup of its icon type.
                annotData.icon = fatAnnot.getTypeValueByIconId(fatAnnot.getIconType());
                byte[] data = AnnotJsHelper.readFileBytes(fatAnnot.getPath());
                // The file's bytes go into the XML as uppercase hex; if the file cannot be read,
                // hexData stays null and toXml writes neither the data element nor the size
                // attribute.
                annotData.hexData = data == null ? null : (new String(Hex.encode(data))).toUpperCase();
                File file = new File(fatAnnot.getPath());
                annotData.fileName = file.getName();
                annotData.creation = fatAnnot.getCreation();
                annotData.modification = fatAnnot.getModification();
                annotData.richTextStyle = "font-size:12pt;font-style:normal;font-weight:normal;color:#000000;font-family:Arial";
                // Clearing popupName stops toXml from writing a popup element for attachments.
                annotData.popupName = null;
            }
            else {
                annotData = null;
            }
            return annotData;
        }

        /**
         * Fills every field from the element's name and attributes; a missing attribute yields
         * null, and several XML names differ from the field names, e.g. title for author, date for
         * modifiedDate, style for borderStyle, width for lineWidth and file for fileName.
         */
        static void fillFromXml(AnnotData annotData, Element nodeAnnot)
        {
            annotData.type = nodeAnnot.getName();
            annotData.subject = nodeAnnot.attributeValue("subject");
            // Guards against a null name so later string comparisons on type see an empty string
            // instead.
            if (annotData.type == null) {annotData.type = "";}
            annotData.name = nodeAnnot.attributeValue("name");
            annotData.modifiedDate = nodeAnnot.attributeValue("date");
            annotData.creationDate = nodeAnnot.attributeValue("creationdate");
            annotData.flags = nodeAnnot.attributeValue("flags");
            annotData.pageIndex = nodeAnnot.attributeValue("page");
            annotData.color = nodeAnnot.attributeValue("color");
            annotData.opacity = nodeAnnot.attributeValue("opacity");
            annotData.author = nodeAnnot.attributeValue("title");
            annotData.rect = nodeAnnot.attributeValue("rect");
            annotData.coords = nodeAnnot.attributeValue("coords");
            annotData.icon = nodeAnnot.attributeValue("icon");
            annotData.fileName = nodeAnnot.attributeValue("file");
            annotData.size = nodeAnnot.attributeValue("size");
            annotData.creation = nodeAnnot.attributeValue("creation");
            annotData.modification = nodeAnnot.attributeValue("modification");
            annotData.replyType = nodeAnnot.attributeValue("replyType");
            annotData.inReplyTo = nodeAnnot.attributeValue("inreplyto");
            annotData.borderStyle = nodeAnnot.attributeValue("style");
            annotData.lineWidth = nodeAnnot.attributeValue("width");
            annotData.dashes = nodeAnnot.attributeValue("dashes");
            annotData.endPoint = nodeAnnot.attributeValue("end");
            annotData.headStyle = nodeAnnot.attributeValue("head");
            annotData.startPoint = nodeAnnot.attributeValue("start");
            annotData.tailStyle = nodeAnnot.attributeValue("tail");
            annotData.caption = nodeAnnot.attributeValue("caption");
            annotData.intent = nodeAnnot.attributeValue("intent");
            annotData.callout = nodeAnnot.attributeValue("callout");
            annotData.fringe = nodeAnnot.attributeValue("fringe");
            annotData.rotation = nodeAnnot.attributeValue("rotation");
            annotData.interiorColor = nodeAnnot.attributeValue("interior-color");
            annotData.intensity = nodeAnnot.attributeValue("intensity");
            // The user id and server times are overwritten only when the attribute is present, so
            // values already set on the record are kept when the XML lacks them.
            if (nodeAnnot.attributeValue("cUserID") != null) {
                annotData.cuserId = nodeAnnot.attributeValue("cUserID");
            }
            if (nodeAnnot.attributeValue("serverTime") != null) {
                annotData.serverTime = nodeAnnot.attributeValue("serverTime");
            }
            if (nodeAnnot.attributeValue("serverTimeMod") != null) {
                annotData.serverTimeMod = nodeAnnot.attributeValue("serverTimeMod");
            }
            // Contents default to an empty string rather than null when the element is missing, so
            // toXml always writes a contents element for records parsed here.
            Element node = nodeAnnot.element("contents");
            if (node != null) {
                annotData.contents = node.getText();
            }
            else {
                annotData.contents = "";
            }
            node = nodeAnnot.element("vertices");
            if (node != null) { annotData.vertices = node.getText(); }
            Element nodeGesture;
            node = nodeAnnot.element("inklist");
            // Each gesture child becomes one stroke string, in document order.
            if (node != null) {
                annotData.inkList = new ArrayList<String>();
                for (Iterator<?> it = node.elements("gesture").iterator() ; it.hasNext(); ) {
                    nodeGesture = (Element)it.next();
                    annotData.inkList.add(nodeGesture.getText());
                }
            }
            node = nodeAnnot.element("defaultstyle");
            if (node != null) { annotData.defaultStyle = node.getText(); }
            // Follows the body, p and span path that toXml writes and keeps the style of the first
            // span found there.
            node = nodeAnnot.element("contents-richtext");
            if (node != null) {
                node = node.element("body");
                node = node.element("p");
                node = node.element("span");
                if (node != null) { annotData.richTextStyle = node.attributeValue("style"); }
            }
            node = nodeAnnot.element("appearance");
            if (node != null) { annotData.appearance = node.getText(); }
            node = nodeAnnot.element("data");
            if (node != null) { annotData.hexData = node.getText(); }
        }

        /**
         * Returns null after logging when the text is not well-formed XML; otherwise the root
         * element, whatever its name, becomes the annotation.
         */
        static AnnotData fromXml(String xml)
        {
            AnnotData annotData = new AnnotData();
            Document document = null;
            try {
                document = DocumentHelper.parseText(xml);
            } catch (Exception exception) {
                LogUtil.log("Exception","报错啦1！！！" + exception.getMessage());
                return null;
            }
            Element rootNode = document.getRootElement();
            rootNode.getName();
            rootNode.getName();
            fillFromXml(annotData, rootNode);
            return annotData;
        }
        /**
         * The root element is named by type; cUserID, page and name are always added, every other
         * item only when its field is non-null, and child elements are appended in the order of
         * the checks below.
         */
        String toXml() {
            String xmlContent = "";
            Document xmlDocument = DocumentHelper.createDocument();

            Element nodeAnnot = xmlDocument.addElement(type);
            nodeAnnot.addAttribute("cUserID", cuserId);
            nodeAnnot.addAttribute("page", pageIndex);
            if (color != null) {
                nodeAnnot.addAttribute("color", color);
            }
            if(modifiedDate != null){
                nodeAnnot.addAttribute("date", modifiedDate);
            }
            if (flags != null) {
                nodeAnnot.addAttribute("flags", flags);
            }
            nodeAnnot.addAttribute("name", name);
            if (rect != null) {
                nodeAnnot.addAttribute("rect", rect);
            }
            if (author != null) {
                nodeAnnot.addAttribute("title", author);
            }
            if (creationDate != null) {
                nodeAnnot.addAttribute("creationdate", creationDate);
            }
            if (opacity != null) {
                nodeAnnot.addAttribute("opacity", opacity);
            }
            if (subject != null) {
                nodeAnnot.addAttribute("subject", subject);
            }
            if (startPoint != null) {
                nodeAnnot.addAttribute("start", startPoint);
            }
            if (endPoint != null) {
                nodeAnnot.addAttribute("end", endPoint);
            }
            if (headStyle != null) {
                nodeAnnot.addAttribute("head", headStyle);
            }
            if (tailStyle != null) {
                nodeAnnot.addAttribute("tail", tailStyle);
            }
            if (caption != null) {
                nodeAnnot.addAttribute("caption", caption);
            }
            if (icon != null) {
                nodeAnnot.addAttribute("icon", icon);
            }
            if (coords != null) {
                nodeAnnot.addAttribute("coords", coords);
            }
            if (borderStyle != null) {
                nodeAnnot.addAttribute("style", borderStyle);
            }
            if (lineWidth != null) {
                nodeAnnot.addAttribute("width", lineWidth);
            }
            if (dashes != null) {
                nodeAnnot.addAttribute("dashes", dashes);
            }
            if (inkList != null) {
                // One gesture child per stroke string, in list order.
                Element nodeInklist = nodeAnnot.addElement("inklist");
                for (String gesture : inkList) {
                    nodeInklist.addElement("gesture").setText(gesture);
                }
            }
            if (rotation != null) {
                nodeAnnot.addAttribute("rotation", rotation);
            }
            if (justification != null) {
                nodeAnnot.addAttribute("justification", justification);
            }
            if (callout != null) {
                nodeAnnot.addAttribute("callout", callout);
            }
            if (intent != null) {
                nodeAnnot.addAttribute("intent", intent);
            }
            if (fileName != null) {
                nodeAnnot.addAttribute("file", fileName);
            }
            if (creation != null) {
                nodeAnnot.addAttribute("creation", creation);
            }
            if (modification != null) {
                nodeAnnot.addAttribute("modification", modification);
            }
            if (defaultAppearance != null) {
                // The default appearance and default style go out as child elements, not
                // attributes, while fringe below is an attribute.
                nodeAnnot.addElement("defaultappearance").setText(defaultAppearance);
            }
            if (defaultStyle != null) {
                nodeAnnot.addElement("defaultstyle").setText(defaultStyle);
            }
            if (fringe != null) {
                nodeAnnot.addAttribute("fringe", fringe);
            }
            if (vertices != null) {
                nodeAnnot.addElement("vertices").setText(vertices);
            }
            if (contents != null) {
                nodeAnnot.addElement("contents").setText(contents);
            }
            if (richTextStyle != null) {
                // The rich-text body is written with the XHTML namespace and XFA attributes, and
                // its single span repeats the plain contents styled by richTextStyle, so text
                // appears both in contents and here.
                Element nodeBody = nodeAnnot.addElement("contents-richtext").addElement("body");
                nodeBody.addAttribute("xmlns", "http://www.w3.org/1999/xhtml");
                nodeBody.addAttribute("xmlns:xfa", "http://www.xfa.org/schema/xfa-data/1.0/");
                nodeBody.addAttribute("xfa:APIVersion", "Acrobat:11.0.0");
                nodeBody.addAttribute("xfa:spec", "2.0.2");
                Element nodeP = nodeBody.addElement("p");
                nodeP.addAttribute("dir", "ltr");
                Element nodeSpan = nodeP.addElement("span");
                nodeSpan.addAttribute("style", richTextStyle);
                if(contents != null){
                    nodeSpan.setText(contents);
                }
            }

            // Reply links are written only when non-empty, so an empty string and null behave the
            // same.
            if(inReplyTo != null && inReplyTo.length() > 0 ){nodeAnnot.addAttribute("inreplyto", inReplyTo);}
            if(replyType != null && replyType.length() > 0 ){nodeAnnot.addAttribute("replyType", replyType);}

            if (popupName != null) {
                Element nodePopup = nodeAnnot.addElement("popup");
                // Popup attributes are added without null checks, so a popupName set without the
                // other popup fields relies on the XML library's handling of null values.
                nodePopup.addAttribute("flags", popupFlags);
                nodePopup.addAttribute("open", popupOpen);
                nodePopup.addAttribute("page", popupPage);
                nodePopup.addAttribute("rect", this.popupRect);
                nodePopup.addAttribute("date", popupDate);
                nodePopup.addAttribute("name", popupName);
            }
            if (appearance != null) {
                Element nodeAppearance = nodeAnnot.addElement("appearance");
                nodeAppearance.setText(appearance);
            }
            if (hexData != null) {
                Element data = nodeAnnot.addElement("data");
                data.setText(hexData);
                data.addAttribute("MODE","raw");
                data.addAttribute("encoding","hex");
                // Two hex digits encode one byte, so both the data length and the size attribute
                // are half the hex length, e.g. "0A1B2C" gives 3.
                data.addAttribute("length",String.valueOf(hexData.length()/2));
                nodeAnnot.addAttribute("size",String.valueOf(hexData.length()/2));
            }
            // Output is UTF-8, indented four spaces with newlines; if writing fails the error is
            // logged and an empty string is returned.
            StringWriter stringWriter = new StringWriter();
            OutputFormat format = new OutputFormat();
            format.setEncoding("UTF-8");
            format.setNewlines(true);
            format.setIndent(true);
            format.setIndent("    ");
            XMLWriter xmlWriter = new XMLWriter(stringWriter, format);
            try{
                xmlWriter.write(xmlDocument);
                xmlWriter.close();
                xmlContent = stringWriter.toString();
            }
            catch(Exception e){
                LogUtil.log("Exception","报错啦1！！！"+ getClass() + e.getMessage());
            }

            return xmlContent;
        }
    }



    /**
     * Adapts one AnnotData record to every annotation-data interface the page needs, parsing the
     * string fields on each call with nothing cached, so changes to data show up on the next read.
     */
    static class AnnotWrapper implements com.ralderia.annot.fileattachment.FileAttachmentAnnotData,
            com.ralderia.annot.ft.typewriter.TypewriterAnnotData,
            com.ralderia.annot.ink.InkAnnotData,
            com.ralderia.annot.inserttext.InsertTextAnnotData,
            com.ralderia.annot.line.LineAnnotData,
            PolygonAnnot,
            com.ralderia.annot.stamp.StampAnnotData,
            com.ralderia.annot.text.NoteAnnotData,
            com.ralderia.annot.textmarkup.TextMarkupAnnotData,
            com.ralderia.doc.model.AnnotData
    {
        protected AnnotData data;

        /**
         * Passed to page.addAnnot under parameter key 1001 by insertAnnot.
         */
        boolean flag;

        public AnnotWrapper(AnnotData data,boolean flag){
            this.data = data;
            this.flag = flag;
        }

        @Override
        public long suppliedProperties()
        {
            // A fixed constant returned for every wrapped type, whatever fields are actually
            // present.
            return 36028793797738495L;
        }

        /**
         * Maps the lowercase element name back to the model's type name; the multi-word names are
         * listed, freetext splits on whether a callout is present, and any other name only has its
         * first letter capitalised, e.g. "polygon" becomes "Polygon". The type must be non-empty,
         * which addAnnotFromXml checks before building a wrapper.
         */
        @Override
        public String getType() {
            if ("fileattachment".equals(data.type)) {
                return "FileAttachment";
            } else if ("polyline".equals(data.type)) {
                return "PolyLine";
            } else if ("strikeout".equals(data.type)) {
                return "StrikeOut";
            }else if ("freetext".equals(data.type) && data.callout == null) {
                return "FreeTextTypewriter";
            }else if ("freetext".equals(data.type) && data.callout != null) {
                return "FreeTextCallout";
            }
            return data.type.substring(0, 1).toUpperCase() + data.type.substring(1);
        }

        @Override
        public int getPageIndex() {
            // A missing page means page 0; a value that is not an integer makes Integer.valueOf
            // throw.
            return data.pageIndex == null?0:Integer.valueOf(data.pageIndex);
        }

        @Override
        public DM_RectF getBBox() {
            // A missing rect yields an empty DM_RectF instead of a parse.
            return data.rect == null?new DM_RectF():AnnotJsHelper.parseRect(data.rect);
        }

        /**
         * Free text without a callout takes its color from the rich-text color, or from the last
         * seven characters of the default style when there is no rich text; free text with a
         * callout uses the rich-text color; other types use color, falling back to the rich-text
         * color. Each "#rrggbb" is read as hex and passed through swapRedBlue, and 0 is returned
         * when no source is found.
         */
        @Override
        public int getColor() {
            if ("freetext".equals(data.type) && data.callout == null) {
                if (data.richTextStyle == null) {
                    // Relies on the default style ending in "#rrggbb", as fromAnnot writes
                    // "color:#rrggbb" last, e.g. "font: Helvetica 12pt;color:#ff0000" gives
                    // "#ff0000".
                    String defaultColor = AnnotJsHelper.parseDefaultColor(data.defaultStyle);
                    defaultColor = defaultColor.replace("#","");
                    if (!CommonUtil.isEmpty(defaultColor)) {
                        defaultColor = PdfUtil.swapRedBlue(Integer.parseInt(defaultColor, 16))+"";
                        return (defaultColor != null) ? Integer.parseInt(defaultColor) : 0;
                    }
                } else {
                    String defaultColor = AnnotJsHelper.parseColorValue(data.richTextStyle);
                    defaultColor = defaultColor.replace("#","");
                    if (!CommonUtil.isEmpty(defaultColor)) {
                        defaultColor = PdfUtil.swapRedBlue(Integer.parseInt(defaultColor,16))+"";
                        return (defaultColor != null) ? Integer.parseInt(defaultColor) : 0;
                    }
                }
            }
            else if ("freetext".equals(data.type) && data.callout != null) {
                if (data.richTextStyle != null) {
                    String defaultColor = AnnotJsHelper.parseColorValue(data.richTextStyle);
                    defaultColor = defaultColor.replace("#","");
                    defaultColor = PdfUtil.swapRedBlue(Integer.parseInt(defaultColor,16))+"";
                    return (defaultColor != null) ? Integer.parseInt(defaultColor) : 0;
                }
            }else if ("freetext".equals(data.type)) {
                if (data.richTextStyle != null) {
                    String defaultColor = AnnotJsHelper.parseColorValue(data.richTextStyle);
                    defaultColor = defaultColor.replace("#","");
                    defaultColor = PdfUtil.swapRedBlue(Integer.parseInt(defaultColor,16))+"";
                    return (defaultColor != null) ? Integer.parseInt(defaultColor) : 0;
                }
            }
            else if (data.color == null) {
                if (data.richTextStyle != null) {
                    String defaultColor = AnnotJsHelper.parseColorValue(data.richTextStyle);
                    defaultColor = defaultColor.replace("#","");
                    defaultColor = PdfUtil.swapRedBlue(Integer.parseInt(defaultColor,16))+"";
                    return (defaultColor != null) ? Integer.parseInt(defaultColor) : 0;
                }
            }
            else {
                // The non-free-text path, e.g. "#3366cc" parses to 0x3366CC before the channel
                // swap.
                String defaultColor = data.color.replace("#","");
                defaultColor = PdfUtil.swapRedBlue(Integer.parseInt(defaultColor,16))+"";
                return (defaultColor != null) ? Integer.parseInt(defaultColor) : 0;
            }
            return 0;
        }

        @Override
        public int getOpacity() {
            // Undoes the fraction written by fromAnnot and truncates, e.g. "0.50" gives 127.5 and
            // then 127, so a stored 128 comes back as 127; a missing value means fully opaque,
            // 255.
            return data.opacity == null? 255 : (int)(Float.parseFloat(data.opacity)*255);
        }

        @Override
        public float getLineWidth() {
            // A missing width reads as 0.
            return data.lineWidth == null?0:Float.valueOf(data.lineWidth);
        }

        @Override
        public int getFlags() {
            // A missing flags attribute reads as no flags.
            return data.flags == null?0:AnnotJsHelper.parseFlags(data.flags);
        }

        @Override
        public String getSubject() {
             return data.subject;
        }

        @Override
        public String getNM() {
            return data.name;
        }


        @Override
        public String getAuthor() {
            return data.author;
        }

        @Override
        public String getCreationDate() {
            return data.creationDate;
        }

        @Override
        public String getModifiedDate() {
            return data.modifiedDate;
        }

        @Override
        public String getContents() {
            // Carriage returns become newlines, so "a\r\nb" comes back as "a\n\nb".
            return data.contents != null && data.contents.contains("\r") ? data.contents.replace('\r', '\n'):data.contents;
        }

        @Override
        public String getIntent() {
            return data.intent;
        }

        /**
         * Maps XML style names to one-letter PDF codes: solid and cloudy both give "S", dash and
         * dashed give "D", and any other value, such as "beveled", is returned unchanged rather
         * than mapped back to a letter.
         */
        @Override
        public String getBorderStyle() {
            if (data.borderStyle != null) {
                if ("solid".equals(data.borderStyle) || "cloudy".equals(data.borderStyle)) {
                    return "S";
                }
                else if ("dash".equals(data.borderStyle) || "dashed".equals(data.borderStyle)) {
                    return "D";
                }
            }
            return data.borderStyle;
        }

        @Override
        public ArrayList<Float> getDashes() {
            // Null or empty dashes give null rather than an empty list.
            return (data.dashes == null || data.dashes.length() == 0) ? null : parseDashes(data.dashes);
        }

        @Override
        public String getReplyTo() {
            return data.inReplyTo;
        }

        @Override
        public String getReplyType() {
            return data.replyType;
        }

        @Override
        public String getServerTime() {
            return data.serverTime;
        }

        @Override
        public String getCuserId() {
            return data.cuserId;
        }

        /**
         * Expects both start and end to be set, since parsePoint reads each string directly; index
         * 0 is the start and index 1 the end.
         */
        @Override
        public ArrayList<PointF> getEndPoints() {
            ArrayList<PointF> result = new ArrayList<PointF>();
            result.add(AnnotJsHelper.parsePoint(data.startPoint));
            result.add(AnnotJsHelper.parsePoint(data.endPoint));
            return result;
        }

        @Override
        public ArrayList<String> getLineEndingStyles() {
            ArrayList<String> tmpList = new ArrayList<String>();
            tmpList.add(data.headStyle);
            tmpList.add(data.tailStyle);
            return tmpList;
        }

        @Override
        public boolean hasCaption() {
             return (data.caption != null && "yes".equals(data.caption))? true:false;
        }

        @Override
        public ArrayList<PointF> getQuadPoints() {
            // Reads the flat "x,y,x,y" coords into points, e.g. "1,2,3,4" gives (1,2) and (3,4).
            return AnnotJsHelper.parsePointList(data.coords);
        }

        /**
         * Text, caret and stamp annotations are tied to one named module; every other type gets an
         * empty name.
         */
        @Override
        public String getModuleName() {
            if ("text".equals(data.type)) {
                return "ShareReviewModule";
            }
            else if ("caret".equals(data.type)) {
                return "ShareReviewModule";
            }
            else if ("stamp".equals(data.type)) {
                return "ShareReviewModule";
            }
            return "";
        }

        @Override
        public ArrayList<ArrayList<PointF>> getInkList() {
            // A record with no ink list gives an empty list of strokes rather than null.
            return (data.inkList == null)?(new ArrayList<ArrayList<PointF>>()):(AnnotJsHelper.parseInkList(data.inkList));
        }

        // 云编辑FreeText富文本 修改字体 字号
        @Override
        public String getFontName() {
            // Prefers the font-family in the rich-text style; without rich text it reads the name
            // from the default style.
            return data.richTextStyle == null? AnnotJsHelper.parseDefaultFontName(data.defaultStyle): AnnotJsHelper.parseStyleFontFamily(data.richTextStyle);
        }

        @Override
        public float getFontSize() {
            // Reads the number just before the first "pt;", e.g. "font-size:12pt;" gives 12 from
            // rich text and "font: Helvetica 12pt;color:#000000" gives 12 from the default style.
            return data.richTextStyle == null?Float.parseFloat(AnnotJsHelper.parseDefaultFontSize(data.defaultStyle)): Float.parseFloat(AnnotJsHelper.parseStyleFontSize(data.richTextStyle));
        }

        /**
         * The first pair ends at the second comma, e.g. "10,20,30,40,50,60" gives "10,20"; the
         * callout string must be set.
         */
        public DM_PointF getCalloutStart() {
            int offset = data.callout.indexOf(',');
            offset = data.callout.indexOf(',',offset+1);
            PointF startPoint = AnnotJsHelper.parsePoint(data.callout.substring(0, offset));
            return new DM_PointF(startPoint.x, startPoint.y);
        }

        /**
         * Takes the text between the second and fourth commas, e.g. "10,20,30,40,50,60" gives
         * "30,40".
         */
        public DM_PointF getCalloutKnee() {
            int offset = data.callout.indexOf(',');
            offset = data.callout.indexOf(',',offset+1);
            int offset1 = data.callout.indexOf(',',offset+1);
            int offset2 = data.callout.indexOf(',',offset1+1);
            PointF kneePoint = AnnotJsHelper.parsePoint(data.callout.substring(offset+1, offset2));
            return new DM_PointF(kneePoint.x, kneePoint.y);
        }

        /**
         * Steps back over the last two commas and takes what follows, e.g. "10,20,30,40,50,60"
         * gives "50,60".
         */
        public DM_PointF getCalloutEnd() {
            int offset = data.callout.lastIndexOf(',');
            offset = data.callout.lastIndexOf(',', offset-1);
            PointF endPoint = AnnotJsHelper.parsePoint(data.callout.substring(offset+1));
            return new DM_PointF(endPoint.x, endPoint.y);
        }

        /**
         * Shrinks the box by the fringe insets on each side, e.g. box 0,0,100,50 with fringe
         * 2,3,4,5 gives 2,3,96,45; the fringe string must be set.
         */
        public DM_RectF getContentRect() {
            DM_RectF fringe = new DM_RectF();
            DM_RectF reactFringe = AnnotJsHelper.parseRect(data.fringe);
            fringe.left  = getBBox().left + reactFringe.left;
            fringe.bottom = getBBox().bottom + reactFringe.bottom;
            fringe.right = getBBox().right - reactFringe.right;
            fringe.top = getBBox().top - reactFringe.top;
            return fringe;
        }

        public int getTextAlignment() {
            // Returns 1 whatever the justification attribute says.
            return 1;
        }

        @Override
        public String getStampStream() {
             // An absent appearance is served as an empty stream rather than null.
             return data.appearance != null ? data.appearance : "";
        }

        @Override
        public String getIconName() {
            return data.icon == null ? "" : data.icon;
        }

        /**
         * Matches icon names ignoring case: Graph gives 0, PaperClip 1, Tag 3, and any other name
         * 2; the icon field must be set.
         */
        @Override
        public int getIconType() {
            if(data.icon.equalsIgnoreCase("Graph")){
                return 0;
            }
            else if(data.icon.equalsIgnoreCase("PaperClip")){
                return 1;
            }
            else if(data.icon.equalsIgnoreCase("Tag")){
                return 3;
            }
            else{
                return 2;
            }
        }

        @Override
        public String getFileName() {
             return data.fileName;
        }

        @Override
        public String getCreationTime() {
             return data.creation;
        }

        @Override
        public String getModificationTime() {
             return data.modification;
        }

        @Override
        public int getFileSize() {
            // A missing or empty size reads as 0.
            return data.size == null || data.size.length() == 0 ? 0 : Integer.valueOf(data.size);
        }

        @Override
        public String getDescription() {
            return "";
        }

        /**
         * Creates missing parent folders, then writes the bytes, replacing any existing file; any
         * exception is logged and turns the result to false.
         */
        public boolean writeFile(String str, byte[] data) {
            boolean tmpValue = true;
            File file = new File(str);
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            try {
                file.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(data);
                outputStream.close();
            } catch (Exception e)
            {
                LogUtil.log("Exception","报错啦1！！！"+ getClass() + e.getMessage());
                e.printStackTrace();
                tmpValue = false;
            }
            return tmpValue;
        }

        /**
         * Builds a path under the cache folder from the annotation name and file name, then writes
         * the decoded hex data there on every call; an empty string is returned if the path falls
         * outside that folder or writing fails.
         */
        @Override
        public String getFilePath() {
            String baseDir = AppFileUtil.getAppCacheDir() + "/" + "fileattacthment";
            String pathString = baseDir
                    + "/" + this.data.name + "/" + this.data.fileName;
            // The containment check runs first, so a file name such as "../../x" is rejected
            // before anything is written.
            if (!isInsideFolder(baseDir, pathString) || !writeFile(pathString, Hex.decode(data.hexData)))
            {
                return "";
            }
            else{
                return pathString;
            }
        }

        /**
         * The separator is appended before the prefix test so that a sibling folder whose name
         * merely starts with the base name, e.g. "fileattacthmentX", does not count as inside; an
         * IOException while resolving counts as outside.
         */
        private static boolean isInsideFolder(String folder, String path) {
            try {
                String base = new File(folder).getCanonicalPath() + File.separator;
                return new File(path).getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        //---for polygon---------------------
        @Override
        public ArrayList<PointF> getPoints() {
            // Vertices are "x,y;x,y" pairs; null or empty gives no points.
            return AnnotJsHelper.parseVertices(data.vertices);
        }

        public String getPolyHeadStyle() {
            return data.headStyle;
        }

        @Override
        public String getEndArrowStyle() {
            return data.tailStyle;
        }

        public int hasInteriorColor() {
            // Returns 1 when an interior color is present and 0 otherwise.
            return data.interiorColor == null? 0:1;
        }

        public int getInteriorColor() {
            // Read like getColor: strip "#", parse as hex, swap red and blue; a missing value
            // gives 0.
            return data.interiorColor == null? 0:PdfUtil.swapRedBlue(Integer.parseInt(data.interiorColor.replace("#",""),16));
        }

        public String getPolyBorderStyle() {
            // Null stays null, "cloudy" gives "C", and every other style, including "dashed",
            // gives "S".
            return data.borderStyle == null? data.borderStyle: "cloudy".equals(data.borderStyle)? "C":"S";
        }

        public int getCloudIntensity() {
            // A missing intensity reads as 0.
            return data.intensity == null? 0:Integer.valueOf(data.intensity);
        }
    }

    /**
     * run() is called directly, so the dialog is built and shown on the calling thread, which must
     * be the UI thread for these view and WebView calls; the anonymous Runnable only gives the
     * code a scope, and result carries the dialog back out.
     */
    static Dialog showWebDialog(final String title,
                                final String url, final Object jsObject) {

        final AppResult result = new AppResult();

        new Runnable(){

            PopupDialog dlg;

            @Override
            public void run()
            {
                dlg = new PopupDialog(AppContext.getInstance().getDocumentViewer().getFrame().getActivity(),
                        R.style.rd_dialog_fullscreen_style, false);
                dlg.initLayout();
                dlg.setDialogType(1);
                dlg.setAutoDismiss(false);
                final com.ralderia.view.toolbar.imp.BaseItemImpl btnBack  = new com.ralderia.view.toolbar.imp.BaseItemImpl(AppContext.getInstance().getContext());
                final com.ralderia.view.toolbar.imp.BaseItemImpl btnForward  = new com.ralderia.view.toolbar.imp.BaseItemImpl(AppContext.getInstance().getContext());
                LinearLayout dlgTop = (LinearLayout) dlg.getRootView().findViewById(R.id.dlg_top_title);
                RelativeLayout homepage = (RelativeLayout) View.inflate(AppContext.getInstance().getDocumentViewer().getFrame().getActivity(),R.layout._50000_connectedpdf_homepage_webview,null);
                RelativeLayout bottomLayout = (RelativeLayout)homepage.findViewById(R.id.homepage_bottom_bar);
                // The back and forward items are created before the WebView client so that
                // onLoadResource can enable or disable them as pages load.
                final WebView webView = (WebView) homepage.findViewById(R.id.homepage_webview);
                webView.requestFocus();
                webView.setWebViewClient(new WebViewClient() {
                    // keep the back and forward buttons in step with the page history
                    @Override
                    public void onLoadResource(WebView view, String url) {
                        super.onLoadResource(view, url);
                        btnBack.setEnable(webView.canGoBack());
                        btnForward.setEnable(webView.canGoForward());
                    }
                });

                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                if (!CommonUtil.isEmpty(ConnectPdfConfig.getUserAgent())) {
                    webView.getSettings().setUserAgentString(ConnectPdfConfig.getUserAgent());
                }
                CommonUtil.disableZoomControls(webView);
                boolean isPad = AppContext.getInstance().getDisplay().isPad();
                if(!isPad){
                    // On phones 56dp is kept free at the bottom of the page, where the bottom bar
                    // with the back and forward items is shown.
                    webView.setPadding(0,0,0,AppContext.getInstance().getDisplay().dp2px(56));
                }
                if (jsObject != null) {
                    // When given, jsObject is exposed to the page's script under the name
                    // "external".
                    webView.addJavascriptInterface(jsObject, "external");
                }
                // The content view is set and the URL loaded before the toolbar is built;
                // setupToolbar then replaces the dialog's title area and the layout's bottom bar.
                dlg.setContentView(homepage);
                webView.loadUrl(url);
                setupToolbar(homepage, dlgTop, bottomLayout, btnBack, btnForward, webView, dlg, isPad, title);

                // On dismissal the page is blanked and the WebView destroyed so it stops loading
                // and releases its resources.
                dlg.setDismissCallback(new DismissCallback() {
                    @Override
                    public void onDismiss() {
                        webView.loadUrl("");
                        webView.destroy();
                    }
                });
                dlg.showDialog();
                // Set only after showDialog returns, and read by the return statement once run()
                // ends.
                result.mResult = dlg;

            }

            // Tablets place back and forward in the top bar's right-bottom slot; phones place them
            // centred in a bottom bar 90dp apart. Both start disabled until the WebView client
            // enables them from the history.
            private void setupToolbar(RelativeLayout mainLayout, LinearLayout dlgTopTitle, final RelativeLayout bottomLayout, final com.ralderia.view.toolbar.imp.BaseItemImpl btnBack, final com.ralderia.view.toolbar.imp.BaseItemImpl btnForward, final WebView webView, final PopupDialog dlg, boolean isPad, String title) {
                final ITB_BaseBar tobBar;
                if(isPad){
                    tobBar = new com.ralderia.view.toolbar.imp.TopBarImpl(AppContext.getInstance().getContext());
                }
                else{
                    tobBar = new com.ralderia.view.toolbar.imp.TopBarImpl(AppContext.getInstance().getContext());
                }
                tobBar.setBackgroundResource(AppResource.getResId(AppResource.R2.color ,"ui_color_blue_ff179cd8", R.color.ui_color_blue_ff179cd8));

                final ITB_BaseBar bottomBar = new com.ralderia.view.toolbar.imp.BottomBarImpl(AppContext.getInstance().getContext());
                bottomBar.setBackgroundColor(AppContext.getInstance().getContext().getResources().getColor(AppResource.getResId(AppResource.R2.color ,"ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));

                com.ralderia.view.toolbar.imp.BaseItemImpl btnClose = new com.ralderia.view.toolbar.imp.BaseItemImpl(AppContext.getInstance().getContext());
                com.ralderia.view.toolbar.imp.BaseItemImpl tvTitle = new com.ralderia.view.toolbar.imp.BaseItemImpl(AppContext.getInstance().getContext());
                tvTitle.setText(title);
                tvTitle.setTextSize(18);
                btnClose.setImageResource(AppResource.getResId(AppResource.R2.drawable, "_30500_cloud_back", R.drawable._30500_cloud_back));
                tvTitle.setTextColor(AppResource.getColor("ui_color_white", R.color.ui_color_white));
                tobBar.addItem(btnClose, ITB_BaseBar.TB_Position.Position_LT);
                tobBar.addItem(tvTitle, ITB_BaseBar.TB_Position.Position_LT);
                if(isPad){
                    btnBack.setImageResource(AppResource.getResId(AppResource.R2.drawable,"_50000_cpdf_homepage_back_pad_selector", R.drawable._50000_cpdf_homepage_back_pad_selector));
                    btnForward.setImageResource(AppResource.getResId(AppResource.R2.drawable, "_50000_cpdf_homepage_next_pad_selector", R.drawable._50000_cpdf_homepage_next_pad_selector));
                    btnBack.setRelation(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    btnBack.setInterval(120);
                    tobBar.addItem(btnBack, ITB_BaseBar.TB_Position.Position_RB);
                    tobBar.addItem(btnForward, ITB_BaseBar.TB_Position.Position_RB);
                }
                else{
                    btnBack.setImageResource(AppResource.getResId(AppResource.R2.drawable, "_50000_cpdf_homepage_back_phone_selector", R.drawable._50000_cpdf_homepage_back_phone_selector));
                    btnForward.setImageResource(AppResource.getResId(AppResource.R2.drawable, "_50000_cpdf_homepage_next_phone_selector", R.drawable._50000_cpdf_homepage_next_phone_selector));
                    bottomBar.setItemSpace(AppContext.getInstance().getDisplay().dp2px(90));
                    bottomBar.addItem(btnBack, ITB_BaseBar.TB_Position.Position_CENTER);
                    bottomBar.addItem(btnForward, ITB_BaseBar.TB_Position.Position_CENTER);
                }

                // Disabled at first because a freshly loaded dialog has no history yet.
                btnBack.setEnable(false);
                btnForward.setEnable(false);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.goBack();
                    }
                });
                btnForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.goForward();
                    }
                });
                // The title area and bottom layout are cleared before the bars are added, so only
                // these bars show; tablets leave the bottom layout empty.
                dlgTopTitle.removeAllViews();
                dlgTopTitle.addView(tobBar.getContentView());
                bottomLayout.removeAllViews();
                if (!isPad) {
                    bottomLayout.addView(bottomBar.getContentView());
                }

                // Phones get a floating button at the bottom right, 10dp from each edge, that
                // brings the bottom bar back after a touch on the page has hidden it.
                if(!isPad){
                    final ImageView img = new ImageView(AppContext.getInstance().getContext());
                    img.setImageResource(AppResource.getResId(AppResource.R2.drawable, "_50000_cpdf_homepage_toolbar_show", R.drawable._50000_cpdf_homepage_toolbar_show));
                    img.setVisibility(View.GONE);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bottomLayout.setVisibility(View.VISIBLE);
                            img.setVisibility(View.GONE);
                        }
                    });
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.rightMargin = AppContext.getInstance().getDisplay().dp2px(10);
                    layoutParams.bottomMargin = AppContext.getInstance().getDisplay().dp2px(10);
                    mainLayout.addView(img, layoutParams);
                    // hide the bottom bar on touch and show the button that brings it back
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                bottomLayout.setVisibility(View.GONE);
                                img.setVisibility(View.VISIBLE);
                            }
                            // Returning false leaves the touch unconsumed, so the WebView still
                            // scrolls and follows links.
                            return false;
                        }
                    });
                }
            }
        }.run();

        return (Dialog) result.mResult;
    }

    /**
     * In slot 1 takes a date and optional time joined by "T" and in slot 2 a number of days; the
     * deadline is that moment plus the days. Out slot 0 gets 1 when the deadline has passed by the
     * comparison below and 0 otherwise, while a parse failure sets out slot 1 instead; the return
     * value is 0 on every path.
     */
    public static int checkOfflineExpiry(AppParams inParam, AppParams outParam) {
        String offlineDuration = (String)inParam.getValue(1);
        int offlineTimeLimit = ((Integer)inParam.getValue(2)).intValue();
        String utcDate = offlineDuration.split("T")[0];
        // A missing time means the end of that day.
        String utcTime = "23:59:59";

        if(offlineDuration.split("T").length >= 2){
            utcTime = offlineDuration.split("T")[1];
            // A partial time is padded to the end of its hour or minute, e.g. "08" becomes
            // "08:59:59" and "08:30" becomes "08:30:59"; three or more parts are used as given.
            switch (utcTime.split(":").length){
                case 1:
                    utcTime = utcTime+":59:59";
                    break;
                case 2:
                    utcTime = utcTime+":59";
                    break;
            }
        }
        utcDate += " " + utcTime;

        String lastDateTime = null;
        try{
            Date fistDate = CommonUtil.getUtcDateTimeFormat().parse(utcDate);
            // The cast to long comes before the multiply so large limits do not overflow int, e.g.
            // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647.
            long time = fistDate.getTime() + (long)offlineTimeLimit*24*60*60*1000;
            lastDateTime = CommonUtil.formatTimeUtc(time);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable date is treated as expired: slot 1 is set, the expiry message shown,
            // and slot 0 left untouched.
            outParam.setValue(1, true);
            AppContext.getInstance().getToastManager().show(AppResource.getString("cpdf_drm_offline_expired", R.string.cpdf_drm_offline_expired));
            return 0;
        }

        String dateStr = ConnectPdfHelper.getUtcTimestamp();
        int judgment = CommonUtil.compareTimeStringsUtc(dateStr,lastDateTime);
        // A comparison result of 1 or 0 between the current UTC timestamp and the deadline marks
        // the offline period as over; any other result leaves it valid.
        if(judgment == 1 || judgment == 0){
            outParam.setValue(0, 1);
            AppContext.getInstance().getToastManager().show(AppResource.getString("cpdf_drm_offline_expired", R.string.cpdf_drm_offline_expired));
        }
        else{
            outParam.setValue(0, 0);
        }
        return 0;
    }

    static String buildDeviceInfo()
    {
        // Produces "deviceName:…;deviceModel:…;mac:…;os:Android;", with each value followed by a
        // semicolon.
        TextBuilder builder = new TextBuilder();
        String deviceName = DeviceUtil.getDeviceName();
        String deviceModel = DeviceUtil.getDeviceModel();
        String mac = DeviceUtil.getMacAddress(AppContext.getInstance().getDocumentViewer().getFrame().getActivity());

        builder.appendText("deviceName:").appendText(deviceName).appendText(";");
        builder.appendText("deviceModel:").appendText(deviceModel).appendText(";");
        builder.appendText("mac:").appendText(mac).appendText(";");
        builder.appendText("os:").appendText("Android").appendText(";");

        return builder.toString();
    }

    /**
     * Collapses the three free-text variants into "FreeText" and returns every other type
     * unchanged.
     */
    static String normalizeAnnotType(DM_Annot annot) {
        String annotType = annot.getType();
        if ("FreeText".equals(annotType)
            || "FreeTextTypewriter".equals(annotType)
            || "FreeTextCallout".equals(annotType)) {
            annotType = "FreeText";
        }
        return annotType;
    }

    /**
     * Same rule for a wrapper, whose getType yields FreeTextTypewriter or FreeTextCallout for
     * freetext records.
     */
    static String normalizeAnnotType(AnnotWrapper annot) {
        String annotType = annot.getType();
        if ("FreeText".equals(annotType)
            || "FreeTextTypewriter".equals(annotType)
            || "FreeTextCallout".equals(annotType)) {
            annotType = "FreeText";
        }
        return annotType;
    }

    /**
     * For Line, the free-text variants, Polygon, PolyLine, StrikeOut, Caret and Screen, a
     * non-empty intent replaces the type, e.g. a Line with intent LineArrow resolves to LineArrow;
     * the other listed types come back unchanged and any unlisted type gives an empty string. The
     * intent is tested with isEmpty directly, so it must be non-null for those types.
     */
    static String resolveAnnotType(DM_Annot annot)
    {
        String annotType = annot.getType();
        if ("Line".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = intent.isEmpty() ? annotType : intent;
        }
        else if ("Text".equals(annotType) || "Link".equals(annotType))
        {
            return annotType;
        }
        else if ("FreeText".equals(annotType)
                || "FreeTextTypewriter".equals(annotType)
                || "FreeTextCallout".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = intent.isEmpty() ? annotType : intent;
        }
        else if ("Square".equals(annotType) || "Circle".equals(annotType))
        {
            return annotType;
        }
        else if ("Polygon".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = intent.isEmpty() ? annotType : intent;
        }
        else if ("PolyLine".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = intent.isEmpty() ? annotType : intent;
        }
        else if ("Highlight".equals(annotType)
                || "Underline".equals(annotType)
                || "Squiggly".equals(annotType))
        {
            return annotType;
        }
        else if ("StrikeOut".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = intent.isEmpty() ? annotType : intent;
        }
        else if ("Caret".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = intent.isEmpty() ? annotType : intent;
        }
        else if ("Ink".equals(annotType))
        {
            return annotType;
        }
        else if ("Popup".equals(annotType))
        {
            return annotType;
        }
        else if ("Screen".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = intent.isEmpty() ? annotType : intent;
        }
        else if ("Link".equals(annotType))
        {
            ;
        }
        else if ("Widget".equals(annotType))
        {
            return annot.getType();
        }
        else if ("InstaSign".equals(annotType))
        {
            return annotType;
        }
        else if("Stamp".equals(annotType)){
            return annotType;
        }
        else if ("Redact".equals(annotType))
        {
            return annotType;
        }
        else
        {
            annotType = "";
        }

        return annotType;
    }

    /**
     * Same mapping as the DM_Annot overload, except the intent is tested with CommonUtil.isEmpty,
     * since a wrapper's intent is null when the XML had no intent attribute.
     */
    static String resolveAnnotType(AnnotWrapper annot)
    {
        String annotType = annot.getType();
        if ("Line".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = CommonUtil.isEmpty(intent) ? annotType : intent;
        }
        else if ("Text".equals(annotType) || "Link".equals(annotType))
        {
            return annotType;
        }
        else if ("FreeText".equals(annotType)
                || "FreeTextTypewriter".equals(annotType)
                || "FreeTextCallout".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = CommonUtil.isEmpty(intent) ? annotType : intent;
        }
        else if ("Square".equals(annotType) || "Circle".equals(annotType))
        {
            return annotType;
        }
        else if ("Polygon".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = CommonUtil.isEmpty(intent) ? annotType : intent;
        }
        else if ("PolyLine".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = CommonUtil.isEmpty(intent) ? annotType : intent;
        }
        else if ("Highlight".equals(annotType)
                || "Underline".equals(annotType)
                || "Squiggly".equals(annotType))
        {
            return annotType;
        }
        else if ("StrikeOut".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = CommonUtil.isEmpty(intent) ? annotType : intent;
        }
        else if ("Caret".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = CommonUtil.isEmpty(intent) ? annotType : intent;
        }
        else if ("Ink".equals(annotType))
        {
            return annotType;
        }
        else if ("Popup".equals(annotType))
        {
            return annotType;
        }
        else if ("Screen".equals(annotType))
        {
            String intent = annot.getIntent();
            annotType = CommonUtil.isEmpty(intent) ? annotType : intent;
        }
        else if ("Link".equals(annotType))
        {
            ;
        }
        else if ("Widget".equals(annotType))
        {
            return annot.getType();
        }
        else if ("InstaSign".equals(annotType))
        {
            return annotType;
        }
        else if("Stamp".equals(annotType)){
            return annotType;
        }
        else if ("Redact".equals(annotType))
        {
            return annotType;
        }
        else
        {
            annotType = "";
        }

        return annotType;
    }

    /**
     * Returns an empty string for a null annotation or for a type fromAnnot has no branch for.
     */
    static String annotToXml(DM_Annot annot) {
        if (annot != null) {
            AnnotData annotData = AnnotData.fromAnnot(annot);
            if (annotData != null) {
                return annotData.toXml();
            }
        }
        return "";
    }

    /**
     * Returns 0 at once; the outcome arrives later through callback, which also receives the same
     * wrapper so the caller can match result to request. A null callback is allowed here.
     */
    static int addAnnot(final AnnotWrapper wrapper, final AsyncCallback<DM_Annot, AnnotWrapper, Void> callback) {
        insertAnnot(wrapper, new OnResultListener() {
            @Override
            public void onResult(boolean success, Object result1, Object result2, Object result3) {
                handleResult(success, (DM_Annot) result1, (Void) result2, (Void) result3);
            }

            public void handleResult(boolean success, DM_Annot annot, Void unused1, Void unused2) {
                if (callback != null) {
                    if (success) {
                        callback.onResult(success, annot, wrapper, null);
                    } else {
                        callback.onResult(false, annot, wrapper, null);
                    }
                }
            }
        });
        return 0;
    }

    /**
     * Parses the XML, replaces its user id with cuserId, and inserts it only when page, type and
     * name are all non-empty. Bad XML reports failure through callback and returns null; a record
     * missing one of those three returns null without calling callback. Otherwise the wrapper is
     * returned before insertion completes.
     */
    static AnnotWrapper addAnnotFromXml(String xml, String cuserId, boolean flag, final AsyncCallback<DM_Annot, AnnotWrapper, Void> callback) {
        AnnotWrapper wrapper = null;
        AnnotData annotData = AnnotData.fromXml(xml);
        if (annotData == null) {
            if (callback != null) {
                callback.onResult(false, null, null, null);
            }
        } else {
            annotData.cuserId = cuserId;
            if (annotData != null && !CommonUtil.isEmpty(annotData.pageIndex) && !CommonUtil.isEmpty(annotData.type) && !CommonUtil.isEmpty(annotData.name)) {
                wrapper = new AnnotWrapper(annotData, flag);
                final AnnotWrapper newWrapper = wrapper;
                insertAnnot(wrapper, new OnResultListener() {
                    @Override
                    public void onResult(boolean success, Object result1, Object result2, Object result3) {
                        handleResult(success, (DM_Annot) result1, (Void) result2, (Void) result3);
                    }

                    public void handleResult(boolean success, DM_Annot annot, Void unused1, Void unused2) {
                        if (callback != null) {
                            if (success) {
                                callback.onResult(success, annot, newWrapper, null);
                            } else {
                                callback.onResult(false, annot, newWrapper, null);
                            }
                        }
                    }
                });
            }
        }
        return wrapper;
    }

    /**
     * Does nothing, and never calls callback, when no document is open. Otherwise the page loads
     * asynchronously; a failed load or a reply to an annotation not on that page reports failure,
     * and the callback is called on those paths without a null check, so it must be non-null.
     */
    static void insertAnnot(final AnnotWrapper wrapper, final AsyncCallback<DM_Annot, Void, Void> callback) {
        if (AppContext.getInstance().getDocumentViewer().getDocManager().getCurrentDocument() != null) {
            AppContext.getInstance().getDocumentViewer().getDocManager().getCurrentDocument().getPage(wrapper.getPageIndex(), false, new OnResultListener() {
                @Override
                public void onResult(boolean success, Object result1, Object result2, Object result3) {
                    handleResult(success, (DM_Page) result1, (Void) result2, (Void) result3);
                }

                public void handleResult(boolean success, final DM_Page page, Void unused1, Void unused2) {
                    if (!success) {
                        callback.onResult(success, null, null, null);
                    } else if (!CommonUtil.isEmpty(wrapper.getReplyTo()) && page.getAnnot(wrapper.getReplyTo()) == null) {
                        // the annotation this one replies to is not on the page
                        callback.onResult(false, null, null, null);
                    } else {
                        AppParams params = new AppParams();
                        // The wrapper's flag reaches the page through parameter key 1001.
                        params.setValue(1001, wrapper.flag);
                        page.addAnnot(wrapper, false, false, new DM_Event.Callback() {
                            @Override
                            public void result(DM_Event event, boolean added, int errorCode, DM_Page resultPage) {
                                // The added annotation is looked up again by its name, so the
                                // callback receives the page's own model object, or null if the
                                // lookup finds nothing.
                                DM_Annot annot = page.getAnnot(wrapper.getNM());
                                if (callback != null) {
                                    callback.onResult(added, annot, null, null);
                                }
                            }
                        }, params);
                        if (!"line".equals(wrapper.getType()) && !"highlight".equals(wrapper.getType())
                                && !"underline".equals(wrapper.getType()) && !"strikeout".equals(wrapper.getType())
                                && !"squiggly".equals(wrapper.getType()) && !"text".equals(wrapper.getType())
                                && !"ink".equals(wrapper.getType()) && (!"freetext".equals(wrapper.getType()) || wrapper.data.callout != null)
                                && (!"freetext".equals(wrapper.getType()) || wrapper.data.callout == null) && !"circle".equals(wrapper.getType())
                                && !"square".equals(wrapper.getType()) && !"caret".equals(wrapper.getType())
                                && !"stamp".equals(wrapper.getType()) && !"fileattachment".equals(wrapper.getType())
                                && !"polyline".equals(wrapper.getType()) && "polygon".equals(wrapper.getType())) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Takes the text from the seventh character up to the next comma and trims it, e.g. "font:
     * Helvetica,12pt" gives "Helvetica"; a string with no comma there makes substring throw.
     */
    static String parseDefaultFontName(String value)
    {
        int offset1 = 6;
        return value.substring(offset1, value.indexOf(',',offset1)).trim();
    }

    /**
     * Returns the last seven characters, the "#rrggbb" that fromAnnot writes at the end of the
     * default style; shorter input makes substring throw.
     */
    static String parseDefaultColor(String value)
    {
        return value.substring(value.length() - 7);
    }

    /**
     * Reads from the first "color:" up to the next semicolon, e.g.
     * "font-size:12pt;color:#3366cc;font-family:Arial" gives "#3366cc".
     */
    static String parseColorValue(String value)
    {
        int offset = value.indexOf("color:");
        offset += 6;
        return value.substring(offset, value.indexOf(';', offset));
    }

    /**
     * Everything after the last "font-family:" is returned, so the family must be the final
     * property, as fromAnnot writes it, e.g. "…;font-family:Arial" gives "Arial".
     */
    static String parseStyleFontFamily(String value)
    {
        int offset = value.lastIndexOf("font-family:") + 12;
        return value.substring(offset);
    }

    /**
     * Reads the text between the last space before the first "pt;" and that "pt;", e.g. "font:
     * Helvetica 12pt;color:#000000" gives "12".
     */
    static String parseDefaultFontSize(String value)
    {
        int offsetend = value.indexOf("pt;");
        int offsetstart = value.lastIndexOf(' ', offsetend)+1;
        return value.substring(offsetstart, offsetend);
    }

    /**
     * Reads the text between the last colon before the first "pt;" and that "pt;", e.g.
     * "text-align:left;font-size:12pt;…" gives "12".
     */
    static String parseStyleFontSize(String value)
    {
        int offsetend = value.indexOf("pt;");
        int offsetstart = value.lastIndexOf(':', offsetend)+1;
        return value.substring(offsetstart, offsetend);
    }

    /**
     * Tests substrings of the comma list, so order and repeats do not matter; "noview" and
     * "locked" are tested after removing their longer forms, so "togglenoview" alone sets only 256
     * and not 32, e.g. "print,togglenoview" gives 4 | 256 = 260.
     */
    static int parseFlags(String str)
    {
        if (str == null)
            return 0;
        int flags = 0;
        if (str.contains("invisible"))
            flags |= 1;
        if (str.contains("hidden"))
            flags |= 2;
        if (str.contains("print"))
            flags |= 4;
        if (str.contains("nozoom"))
            flags |= 8;
        if (str.contains("norotate"))
            flags |= 16;
        if (str.replace("togglenoview", "").contains("noview"))
            flags |= 32;
        if (str.contains("readonly"))
            flags |= 64;
        if (str.replace("lockedcontents", "").contains("locked"))
            flags |= 128;
        if (str.contains("togglenoview"))
            flags |= 256;
        if (str.contains("lockedcontents"))
            flags |= 512;
        return flags;
    }

    /**
     * Inverse of parseFlags: names are joined by commas in ascending bit order, bits above 512 are
     * ignored, and 0 gives an empty string, e.g. 260 gives "print,togglenoview".
     */
    static String flagsToString(int flags)
    {
        String result = "";
        if (flags == 0) {
            result = "";
        }
        else {
            StringBuffer strbuffer = new StringBuffer("");
            if ((flags & 1) != 0) {
                strbuffer.append("invisible");
            }
            if ((flags & 2) != 0) {
                if (strbuffer.length() > 0) {
                    strbuffer.append(",");
                }
                strbuffer.append("hidden");
            }
            if ((flags & 4) != 0) {
                if (strbuffer.length() > 0) {
                    strbuffer.append(",");
                }
                strbuffer.append("print");
            }
            if ((flags & 8) != 0) {
                if (strbuffer.length() > 0) {
                    strbuffer.append(",");
                }
                strbuffer.append("nozoom");
            }
            if ((flags & 16) != 0) {
                if (strbuffer.length() > 0) {
                    strbuffer.append(",");
                }
                strbuffer.append("norotate");
            }
            if ((flags & 32) != 0) {
                if (strbuffer.length() > 0) {
                    strbuffer.append(",");
                }
                strbuffer.append("noview");
            }
            if ((flags & 64) != 0) {
                if (strbuffer.length() > 0) {
                    strbuffer.append(",");
                }
                strbuffer.append("readonly");
            }
            if ((flags & 128) != 0) {
                if (strbuffer.length() > 0) {
                    strbuffer.append(",");
                }
                strbuffer.append("locked");
            }
            if ((flags & 256) != 0) {
                if (strbuffer.length() > 0) {
                    strbuffer.append(",");
                }
                strbuffer.append("togglenoview");
            }
            if ((flags & 512) != 0) {
                if (strbuffer.length() > 0) {
                    strbuffer.append(",");
                }
                strbuffer.append("lockedcontents");
            }
            result = strbuffer.toString();
        }
        return result;
    }

    /**
     * Expects exactly the "left,bottom,right,top" order rectToString writes, e.g. "10,20,110,70";
     * fewer than three commas or a non-number makes it throw.
     */
    static DM_RectF parseRect(String str)
    {
        DM_RectF rect = new DM_RectF();
        int i2 = 0;
        int i3 = str.indexOf(',',i2);
        rect.left = Float.parseFloat(str.substring(i2, i3));
        i2 = i3 + 1;
        i3 = str.indexOf(',',i2);
        rect.bottom = Float.parseFloat(str.substring(i2, i3));
        i2 = i3 + 1;
        i3 = str.indexOf(',',i2);
        rect.right = Float.parseFloat(str.substring(i2, i3));
        i2 = i3 + 1;
        rect.top = Float.parseFloat(str.substring(i2));
        return rect;
    }

    static String rectToString(DM_RectF rect)
    {
        // A null rect gives an empty string, which parseRect cannot read back.
        if (rect == null)
            return "";
        return String.valueOf(rect.left) + "," +
                String.valueOf(rect.bottom) + "," +
                String.valueOf(rect.right) + "," +
                String.valueOf(rect.top);
    }

    /**
     * Splits at the first comma, e.g. "3.5,4" gives (3.5, 4.0); a string with no comma makes
     * substring throw.
     */
    static PointF parsePoint(String str)
    {
        PointF pt = new PointF();
        int idx = str.indexOf(',');
        pt.x = Float.parseFloat(str.substring(0, idx));
        pt.y = Float.parseFloat(str.substring(idx + 1));
        return pt;
    }

    /**
     * Writes each point as "x,y," and then drops the final comma, e.g. (1,2) and (3,4) give
     * "1.0,2.0,3.0,4.0"; an empty list gives an empty string.
     */
    static String pointsToString(List<PointF> points)
    {
        StringBuffer strbuffer = new StringBuffer("");
        for (PointF point : points)
        {
            strbuffer.append(String.valueOf(point.x) + ",");
            strbuffer.append(String.valueOf(point.y) + ",");
        }
        String result = strbuffer.toString();

        int addlength = 0;
        if (points.size() != 0)
            addlength = 1;
        result = result.substring(0, result.length() - addlength);
        return result;
    }

    static String borderStyleName(String borderStyle)
    {
        String result = "solid";
        if ("D".equals(borderStyle)) {
            result = "dashed";
        } else if ("B".equals(borderStyle)) {
            result = "beveled";
        } else if ("I".equals(borderStyle)) {
            result = "inset";
        } else if ("U".equals(borderStyle)) {
            result = "underline";
        }
        return result;
    }

    /**
     * Splits on commas, e.g. "3,2" gives [3.0, 2.0]; a string without commas gives a single value.
     */
    static ArrayList<Float> parseDashes(String str)
    {
        ArrayList<Float> result = new ArrayList<Float>();
        int i1 = 0;
        int i2 = str.indexOf(',');
        while (i2 >= 0) {
            result.add(Float.parseFloat(str.substring(i1, i2)));
            i1 = i2 + 1;
            i2 = str.indexOf(',',i1);
        }
        result.add(Float.parseFloat(str.substring(i1)));
        return result;
    }

    /**
     * Each dash is cut to a whole number and the trailing comma removed, e.g. [3.5, 2.0] gives
     * "3,2"; an empty list gives an empty string.
     */
    static String dashesToString(ArrayList<Float> dashes)
    {
        StringBuffer buffer = new StringBuffer("");
        for (float dash : dashes)
        {
            buffer.append(String.valueOf((int)dash) + ",");
        }
        String result = buffer.toString();
        int addlength = 0;
        if (dashes.size() != 0)
            addlength = 1;
        return result.substring(0, result.length() - addlength);
    }

    /**
     * Produces the six-number callout string, start then knee then end, that the wrapper's callout
     * getters split.
     */
    static String bezierToString(DM_PointF startPt, DM_PointF kneePt, DM_PointF endPt)
    {
        return Float.toString(startPt.x) + "," +
                Float.toString(startPt.y) + "," +
                Float.toString(kneePt.x) + "," +
                Float.toString(kneePt.y) + "," +
                Float.toString(endPt.x) + "," +
                Float.toString(endPt.y);
    }

    // ---for InkList-------------
    static ArrayList<String> inkListToStrings(ArrayList<ArrayList<PointF>> inkList)
    {
        ArrayList<String> slist = new ArrayList<String>();
        for (Iterator<?> it = inkList.iterator(); it.hasNext();)
        {
            ArrayList<?> list = (ArrayList<?>) it.next();
            StringBuffer str = new StringBuffer("");
            for (Iterator<?> it2 = list.iterator(); it2.hasNext();)
            {
                PointF pt = (PointF)it2.next();
                str.append(String.valueOf(pt.x) + ",");
                str.append(String.valueOf(pt.y) + ";");
            }
            slist.add(str.toString());
        }
        return slist;
    }

    /**
     * Reads numbers two at a time; the branch on a missing next comma reads the last y to the end
     * of the string. E.g. "1,2,3,4": x=1, y=2 up to the next comma, then x=3, no comma remains so
     * y=4 from the rest, giving (1,2) and (3,4). An empty or comma-free string makes the first
     * parse throw.
     */
    static ArrayList<PointF> parsePointList(String coords)
    {
        ArrayList<PointF> pts = new ArrayList<PointF>();
        int offset = 0;
        int end = coords.indexOf(',');
        while (true)
        {
            PointF point = new PointF();
            point.x = Float.parseFloat(coords.substring(offset, end));
            offset = end + 1;
            end = coords.indexOf(',',offset);
            if (end < 0  && offset > 0) {
                point.y = Float.parseFloat(coords.substring(offset));
                pts.add(point);
                break;
            } else {
                point.y = Float.parseFloat(coords.substring(offset, end));
                pts.add(point);
                offset = end +1;
                end = coords.indexOf(',',offset);
            }
        }
        return pts;
    }

    static ArrayList<PointF> parseVertices(String vertices)
    {
        ArrayList<PointF> v = new ArrayList<PointF>();
        if (vertices == null || vertices.length() == 0)
            return v;
        // A semicolon is appended when missing so the final pair is reached by the loop, e.g.
        // "1,2;3,4" becomes "1,2;3,4;" and gives (1,2) and (3,4).
        if (vertices.charAt(vertices.length()-1) != ';')
            vertices += ";";
        int offset, end = 0;
        offset = end;
        end = vertices.indexOf(";");
        while (end >= 0)
        {
            String oneptstr = vertices.substring(offset, end);
            PointF point = new PointF();
            point.x = Float.parseFloat(oneptstr.substring(0, oneptstr.indexOf(',')));
            point.y = Float.parseFloat(oneptstr.substring(oneptstr.indexOf(',') + 1));
            v.add(point);
            offset = end + 1;
            end = vertices.indexOf(';',offset);
        }
        return v;
    }

    /**
     * Each stroke string is parsed by parseVertices and its points copied into a new list; strings
     * and strokes stay in the same order.
     */
    static ArrayList<ArrayList<PointF>> parseInkList(ArrayList<String> inkList)
    {
        ArrayList<ArrayList<PointF>> ptList = new ArrayList<ArrayList<PointF>>();
        for (Iterator<?> it = inkList.iterator(); it.hasNext();)
        {
            String str = (String)it.next();
            ArrayList<PointF> pList = new ArrayList<PointF>();
            for (Iterator<?> it2 = parseVertices(str).iterator(); it2.hasNext();)
            {
                PointF pt = (PointF)it2.next();
                PointF ptTemp = new PointF(pt.x, pt.y);
                pList.add(ptTemp);
            }
            ptList.add(pList);
        }
        return ptList;
    }

    /**
     * Sizes the buffer from available() and reads once; any exception is logged and gives null,
     * which the FileAttachment branch treats as no data.
     */
    static byte[] readFileBytes(String filePath)
    {
        byte[] bytes = null;
        try
        {
            File file = new File(filePath);
            FileInputStream fileInputStream = new FileInputStream(file);
            bytes = new byte[fileInputStream.available()];
            fileInputStream.read(bytes, 0, bytes.length);
            fileInputStream.close();
        } catch (Exception e) {
            LogUtil.log("Exception","报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            bytes = null;
        }
        return bytes;
    }

    /**
     * Density up to 1.5 gives "hdpi", above 1.5 up to 2.0 gives "xhdpi", and anything above 2.0
     * gives "xxhdpi", e.g. 2.625 falls in xxhdpi.
     */
    static String getDensityBucket() {
        float density = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        String suffix = "";
        if (density < 1.5F) {
            suffix = "hdpi";
        } else if (density == 1.5F) {
            suffix = "hdpi";
        } else if (density < 2.0F) {
            suffix = "xhdpi";
        } else if (density == 2.0F) {
            suffix = "xhdpi";
        } else if (density < 3.0F) {
            suffix = "xxhdpi";
        } else if (density == 3.0F) {
            suffix = "xxhdpi";
        } else {
            suffix = "xxhdpi";
        }
        return suffix;
    }

    // ratio between the real density and the density of the chosen image bucket
    static float getDensityScale() {
        // Divides by the chosen bucket's density of 1.5, 2 or 3, so an exact match gives 1, e.g.
        // 2.625 / 3 = 0.875, 1.0 / 1.5 ≈ 0.667 and 4.0 / 3 ≈ 1.333.
        float density = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        float scale;
        if (density < 1.5F) {
            scale = density / 1.5F;
        } else if (density == 1.5F) {
            scale = 1;
        } else if (density < 2.0F) {
            scale = density / 2.0F;
        } else if (density == 2.0F) {
            scale = 1;
        } else if (density < 3.0F) {
            scale = density / 3.0F;
        } else if (density == 3.0F) {
            scale = 1;
        } else {
            scale = density / 3.0F;
        }
        return scale;
    }

    /**
     * Inserts the bucket before the extension, e.g. "icon.png" becomes "iconandroid-xhdpi.png";
     * the name must contain a dot, or substring throws.
     */
    static String appendDensitySuffix(String image) {
        String suffix = getDensityBucket();
        int dotIndex = image.lastIndexOf('.');
        return image.substring(0, dotIndex) + "android-" + suffix + image.substring(dotIndex);
    }

    /**
     * Same as appendDensitySuffix with a "p_" prefix, e.g. "icon.png" becomes
     * "iconp_android-xhdpi.png".
     */
    static String appendPadDensitySuffix(String image) {
        String suffix = getDensityBucket();
        int dotIndex = image.lastIndexOf('.');
        return image.substring(0, dotIndex) + "p_android-" + suffix + image.substring(dotIndex);
    }

    static void applyDensityTarget(BitmapDrawable drawable) {
        if (drawable != null) {
            float densityScale = getDensityScale();
            // The target is the screen's dpi times the bucket scale, cut to an integer, e.g. 420
            // dpi at density 2.625 gives 420 × 0.875 = 367.
            drawable.setTargetDensity((int) (densityScale * AppContext.getInstance().getContext().getResources().getDisplayMetrics().densityDpi));
        }
    }

    /**
     * A URL starting with "/" is decoded as a local file; anything else is fetched by GET with
     * 10-second connect and read timeouts. Errors are logged and leave the result null, and the
     * connection is closed whether the fetch worked or not.
     */
    static BitmapDrawable loadDrawable(String url)
    {
        BitmapDrawable drawable = null;
        boolean isLocalFile = false;
        if (url != null && url.startsWith("/"))
            isLocalFile = true;
        if (isLocalFile)
        {
            drawable  = (BitmapDrawable)BitmapDrawable.createFromPath(url);
        }
        else
        {
            HttpURLConnection conn = null;
            try
            {
                URL url0 = new URL(url);
                conn = (HttpURLConnection)url0.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-connectedpdf-UA", ConnectPdfConfig.buildParams());
                if (!CommonUtil.isEmpty(ConnectPdfConfig.getUserAgent())) {
                    conn.setRequestProperty("User-Agent", ConnectPdfConfig.getUserAgent());
                }
                conn.setRequestProperty("Accept-Language", ConnectPdfConfig.getLocaleValue());
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                InputStream is = conn.getInputStream();
                drawable = (BitmapDrawable)BitmapDrawable.createFromStream(is, "normalIcon.png");
            }
            catch (Exception e) {
                LogUtil.log("Exception","报错啦1！！！" + e.getMessage());
            } finally
            {
                if (null != conn) {
                    conn.disconnect();
                }
            }
        }

        // Applied on both paths; a null drawable is skipped inside applyDensityTarget.
        applyDensityTarget(drawable);
        return drawable;
    }

    // a relative url is resolved against the folder of the base url
    static String resolveUrl(String url, String baseUrl, boolean allowFileUrl)
    {
        // URLs starting with "http" are returned untouched.
        if(url != null && url.startsWith("http"))
            return url;
        String fragment = url;
        // Leading dots are stripped and then leading slashes, once each, so "./img/a.png" and
        // "../img/a.png" both become "img/a.png" and resolve inside the base folder rather than
        // its parent.
        for(; fragment != null && fragment.startsWith("."); fragment = fragment.substring(1));
        for(; fragment != null && fragment.startsWith("/"); fragment = fragment.substring(1));
        int index = baseUrl.lastIndexOf("/");
        if(index >= 0)
        {
            url = baseUrl.substring(0, index) + "/" + fragment;
            if(url != null && url.startsWith("/") && allowFileUrl)
                url = "file://" + url;
        }
        return url;
    }

    static int getPanelCode(String panelName)
    {
        // Comment gives 4, Protect keeps the initial 3, Connect gives 2, Form gives 5, and any
        // other name gives 10.
        int code = 3;
        switch (panelName) {
            case "Comment":
                code = 4;
                break;
            case "Protect":
                break;
            case "Connect":
                code = 2;
                break;
            case "Form":
                code = 5;
                break;
            default:
                code = 10;
                break;
        }
        return code;
    }

}
