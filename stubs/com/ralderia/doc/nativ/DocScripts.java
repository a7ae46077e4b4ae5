/*
 * Part of the stand-in for the native PDF engine (see ShadowDN_Core): a document's JavaScript, run
 * with Rhino, with the objects its scripts use and the engine's calls back into the app for them.
 * - app.alert(cMsg, nIcon, nType, cTitle) (or one object with those names): the form filler's
 *   script alert ("Widget" handler, kind 10: slot 29 the message, 30 the title, 41 the buttons 0 OK,
 *   1 OK/Cancel, 2 Yes/No, 3 Yes/No/Cancel; the answer in slot 42: 1 OK, 2 Cancel, 3 No, 4 Yes);
 *   the title the app gives for "IDS_STRING_JSALERT" (kind 11, slot 43) when the script names none.
 * - this.getField(name).value (getField is a function of the document, the scripts' global object):
 *   a text's number is a number, anything else its text; setting it sets the field.
 * - event (value, target, rc) in a field's calculate (/AA /C) and format (/AA /F) actions.
 * - JSCore: the app's JS core ("JSCoreToolHandler", target type 1): addPin (the last argument a
 *   function that hears the pin tool's events: name, page index, x, y), pinDown, pinMove, pinUp,
 *   clearPins, addAnnot (XFDF), getAnnotXML, showWebPage, getDeviceInfo, isOfflineExpired.
 * The document's scripts (the JavaScript name tree, then a JavaScript open action) run once, when
 * the app hands the form its permission on open (form event 46). After a field's value changes
 * (the user's, a script's) the calculate actions run in the form's calculation order (/CO); each
 * field that changed is shown through its format action (the field's appearance shows the
 * formatted text, its value stays), the app is told to draw its widgets again (kind 4: slot 36 page,
 * 37 widget name) and that the document is modified (kind 6, slot 38 = 1). A script's error is
 * written to the log and ends only that script.
 */
package com.ralderia.doc.nativ;

import android.graphics.PointF;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Event;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DocScripts {
    /** The app's handlers the scripts reach: the form filler (an annotation handler) and the JS core (a tool). */
    static final String WIDGET = "Widget";
    static final String JS_CORE = "JSCoreToolHandler";
    private static final int FF_REFRESH = 4;
    private static final int FF_MODIFIED = 6;
    private static final int FF_ALERT = 10;
    private static final int FF_STRING = 11;
    /** The JS core's kinds (JSC_ToolHandler.EVT_*). */
    private static final int JSC_ADD_PIN = 1;
    private static final int JSC_CLEAR_PINS = 5;
    private static final int JSC_ADD_ANNOT = 6;
    private static final int JSC_ANNOT_XML = 7;
    private static final int JSC_SHOW_WEB = 8;
    private static final int JSC_DEVICE_INFO = 9;
    private static final int JSC_OFFLINE_EXPIRY = 10;
    /** The pin tool's events (PinTool.sendPinEvent). */
    static final int PIN_EVENT = 101;

    private static final String PRELUDE = ""
            + "var app = { viewerType: 'Reader', alert: function (cMsg, nIcon, nType, cTitle) {"
            + "  if (cMsg !== null && typeof cMsg == 'object') { nIcon = cMsg.nIcon; nType = cMsg.nType; cTitle = cMsg.cTitle; cMsg = cMsg.cMsg; }"
            + "  return _host.alert(String(cMsg), nType | 0, cTitle == null ? null : String(cTitle)); } };"
            + "function getField(cName) { return _host.field(String(cName)); }"
            + "var JSCore = {"
            + "  addPin: function (panel, kind, id, label, icon, desc, onEvent) {"
            + "    _host.addPin(String(panel), kind | 0, String(id), String(label), icon == null ? '' : String(icon),"
            + "      desc == null ? '' : String(desc), onEvent || null); },"
            + "  pinDown: function (id, label, page, x, y) { _host.pin(2, String(id), String(label), page | 0, +x, +y); },"
            + "  pinMove: function (id, label, page, x, y) { _host.pin(3, String(id), String(label), page | 0, +x, +y); },"
            + "  pinUp: function (id, label, page, x, y) { _host.pin(4, String(id), String(label), page | 0, +x, +y); },"
            + "  clearPins: function () { _host.clearPins(); },"
            + "  addAnnot: function (xml, cUserID) { _host.addAnnot(String(xml), cUserID == null ? '' : String(cUserID)); },"
            + "  getAnnotXML: function (page, name) { return _host.annotXml(page | 0, String(name)); },"
            + "  showWebPage: function (title, url) { _host.showWeb(String(title), String(url)); },"
            + "  getDeviceInfo: function () { return _host.deviceInfo(); },"
            + "  isOfflineExpired: function (start, days) { return _host.offlineExpired(String(start), days | 0); } };";

    private final IDN_AppProvider provider;
    private PDDocument pdf;
    private ScriptableObject scope;
    private boolean opened;
    private final Map<String, Function> pinListeners = new HashMap<String, Function>();
    /** The fields whose value a script set during the current run. */
    private final Set<PDTerminalField> setByScript = new LinkedHashSet<PDTerminalField>();

    DocScripts(IDN_AppProvider provider) {
        this.provider = provider;
    }

    // ---------------------------------------------------------------- what the engine runs

    /** The document's scripts, once: its named scripts in name order, then a JavaScript open action. */
    void runOpenScripts(PDDocument pdf) throws IOException {
        if (opened) {
            return;
        }
        opened = true;
        this.pdf = pdf;
        List<String> scripts = new ArrayList<String>();
        PDDocumentNameDictionary names = pdf.getDocumentCatalog().getNames();
        PDJavascriptNameTreeNode tree = names != null ? names.getJavaScript() : null;
        if (tree != null) {
            Map<String, PDActionJavaScript> byName = new java.util.TreeMap<String, PDActionJavaScript>();
            collect(tree, byName);
            for (PDActionJavaScript action : byName.values()) {
                scripts.add(action.getAction());
            }
        }
        if (pdf.getDocumentCatalog().getOpenAction() instanceof PDActionJavaScript) {
            scripts.add(((PDActionJavaScript) pdf.getDocumentCatalog().getOpenAction()).getAction());
        }
        for (String script : scripts) {
            run(script, "document", null);
        }
        changed(Collections.<PDTerminalField>emptySet());
    }

    private static void collect(PDJavascriptNameTreeNode node, Map<String, PDActionJavaScript> into) throws IOException {
        if (node.getNames() != null) {
            into.putAll(node.getNames());
        }
        if (node.getKids() != null) {
            for (Object kid : node.getKids()) {
                collect((PDJavascriptNameTreeNode) kid, into);
            }
        }
    }

    /** The user changed the field's value: calculations, formats, the app told. */
    void valueChanged(PDDocument pdf, PDTerminalField field) throws IOException {
        this.pdf = pdf;
        changed(Collections.singleton(field));
    }

    /** A pin tool event (slots 0 pin id, 1 page index, 2 the point) to the listener of its pin kind. */
    void pinEvent(PDDocument pdf, DM_Event event) throws IOException {
        this.pdf = pdf;
        Function listener = pinListeners.get((String) event.mDatas.getValue(0));
        if (listener == null) {
            return;
        }
        PointF point = (PointF) event.mDatas.getValue(2);
        Context cx = enter();
        try {
            listener.call(cx, scope, scope, new Object[] { event.mNM, event.mDatas.getValue(1), (double) point.x, (double) point.y });
        } catch (RhinoException e) {
            System.err.println("document script: " + e.getMessage());
        } finally {
            Context.exit();
        }
        changed(Collections.<PDTerminalField>emptySet());
    }

    // ---------------------------------------------------------------- running

    private Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        if (scope == null) {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "_host", Context.javaToJS(new Host(), scope));
            cx.evaluateString(scope, PRELUDE, "engine", 1, null);
        }
        return cx;
    }

    /**
     * Runs a script with the document as this (the global object); event, when given, is the
     * event object (value, target, rc) it sees, and read back afterwards.
     */
    private void run(String script, String name, Scriptable event) {
        Context cx = enter();
        try {
            ScriptableObject.putProperty(scope, "event", event);
            cx.evaluateString(scope, script, name, 1, null);
        } catch (RhinoException e) {
            System.err.println("document script " + name + ": " + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    /** The script's event object for the field: its value as the scripts see it, and rc true. */
    private Scriptable newEvent(PDTerminalField field, Object value) {
        Context cx = enter();
        try {
            Scriptable event = cx.newObject(scope);
            ScriptableObject.putProperty(event, "value", value);
            ScriptableObject.putProperty(event, "target", Context.javaToJS(new Field(field), scope));
            ScriptableObject.putProperty(event, "targetName", field.getFullyQualifiedName());
            ScriptableObject.putProperty(event, "rc", true);
            return event;
        } finally {
            Context.exit();
        }
    }

    /** The event's value as text after the script, or null when the script said rc = false. */
    private static String result(Scriptable event) {
        if (Boolean.FALSE.equals(event.get("rc", event))) {
            return null;
        }
        return text(event.get("value", event));
    }

    private static String text(Object value) {
        if (value == null || value instanceof org.mozilla.javascript.Undefined || value == Scriptable.NOT_FOUND) {
            return "";
        }
        return Context.toString(value);
    }

    /** A field's value as the scripts see it: a number for a text that is one, else the text. */
    private static Object scriptValue(PDTerminalField field) {
        String value = ShadowDN_Core.valueOf(field);
        if (value == null) {
            return "";
        }
        if (field instanceof PDTextField && value.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")) {
            return Double.parseDouble(value.trim());
        }
        return value;
    }

    // ---------------------------------------------------------------- calculations and formats

    private static PDFormFieldAdditionalActions actions(PDTerminalField field) {
        return field.getCOSObject().getCOSDictionary(COSName.AA) != null ? field.getActions() : null;
    }

    private static String script(PDAction action) {
        return action instanceof PDActionJavaScript ? ((PDActionJavaScript) action).getAction() : null;
    }

    /** The fields with a calculate action, in the form's calculation order (else in the form's order). */
    private List<PDTerminalField> calculated(PDAcroForm form) {
        List<PDTerminalField> fields = new ArrayList<PDTerminalField>();
        COSArray order = form.getCOSObject().getCOSArray(COSName.CO);
        for (PDField field : form.getFieldTree()) {
            PDFormFieldAdditionalActions aa = field instanceof PDTerminalField ? actions((PDTerminalField) field) : null;
            if (aa != null && script(aa.getC()) != null) {
                fields.add((PDTerminalField) field);
            }
        }
        if (order != null) {
            final List<COSBase> cos = new ArrayList<COSBase>();
            for (int i = 0; i < order.size(); i++) {
                cos.add(order.getObject(i));
            }
            fields.sort((a, b) -> Integer.compare(rank(cos, a), rank(cos, b)));
        }
        return fields;
    }

    private static int rank(List<COSBase> order, PDTerminalField field) {
        int i = order.indexOf(field.getCOSObject());
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    /**
     * After the fields given (and those the scripts set) changed: the calculations, the formats
     * of every field that changed, and the app told.
     */
    private void changed(Set<PDTerminalField> byUser) throws IOException {
        Set<PDTerminalField> fields = new LinkedHashSet<PDTerminalField>(byUser);
        fields.addAll(setByScript);
        setByScript.clear();
        PDAcroForm form = pdf.getDocumentCatalog().getAcroForm(null);
        if (fields.isEmpty() || form == null) {
            return;
        }
        for (PDTerminalField field : calculated(form)) {
            Scriptable event = newEvent(field, scriptValue(field));
            run(script(actions(field).getC()), field.getFullyQualifiedName() + ":calculate", event);
            String value = result(event);
            if (value != null && !value.equals(ShadowDN_Core.valueOf(field))) {
                ShadowDN_Core.setValue(field, value);
                fields.add(field);
            }
        }
        fields.addAll(setByScript);
        setByScript.clear();
        for (PDTerminalField field : fields) {
            format(form, field);
            for (PDAnnotationWidget widget : field.getWidgets()) {
                int page = widget.getPage() != null ? pdf.getPages().indexOf(widget.getPage()) : -1;
                if (page >= 0 && widget.getAnnotationName() != null) {
                    AppParams in = new AppParams();
                    in.setValue(36, page);
                    in.setValue(37, widget.getAnnotationName());
                    provider.ndkHandleEventFromJni(2, WIDGET, FF_REFRESH, in, new AppParams());
                }
            }
        }
        AppParams in = new AppParams();
        in.setValue(38, 1);
        provider.ndkHandleEventFromJni(2, WIDGET, FF_MODIFIED, in, new AppParams());
    }

    /** A text field with a format action shows the formatted text; its value stays as it is. */
    private void format(PDAcroForm form, PDTerminalField field) throws IOException {
        PDFormFieldAdditionalActions aa = actions(field);
        if (!(field instanceof PDTextField) || aa == null || script(aa.getF()) == null) {
            return;
        }
        Scriptable event = newEvent(field, scriptValue(field));
        run(script(aa.getF()), field.getFullyQualifiedName() + ":format", event);
        String shown = result(event);
        COSDictionary cos = field.getCOSObject();
        COSBase value = cos.getDictionaryObject(COSName.V);
        if (shown != null && !shown.equals(ShadowDN_Core.valueOf(field))) {
            cos.setString(COSName.V, shown);
            form.refreshAppearances(Collections.<PDField>singletonList(field));
            cos.setItem(COSName.V, value);
        }
    }

    // ---------------------------------------------------------------- the scripts' objects

    /** A form field as the scripts see it (value, name). */
    public class Field {
        private final PDTerminalField field;

        Field(PDTerminalField field) {
            this.field = field;
        }

        public String getName() {
            return field.getFullyQualifiedName();
        }

        public Object getValue() {
            return scriptValue(field);
        }

        public void setValue(Object value) throws IOException {
            ShadowDN_Core.setValue(field, text(value));
            setByScript.add(field);
        }
    }

    /** What the prelude's objects call. */
    public class Host {
        public Object field(String name) {
            PDAcroForm form = pdf.getDocumentCatalog().getAcroForm(null);
            PDField field = form != null ? form.getField(name) : null;
            return field instanceof PDTerminalField ? new Field((PDTerminalField) field) : null;
        }

        public int alert(String message, int buttons, String title) {
            if (title == null) {
                AppParams in = new AppParams();
                in.setValue(43, "IDS_STRING_JSALERT");
                AppParams out = new AppParams();
                provider.ndkHandleEventFromJni(2, WIDGET, FF_STRING, in, out);
                title = (String) out.getValue(43);
            }
            AppParams in = new AppParams();
            in.setValue(29, message);
            in.setValue(30, title);
            in.setValue(41, buttons);
            AppParams out = new AppParams();
            provider.ndkHandleEventFromJni(2, WIDGET, FF_ALERT, in, out);
            Object answer = out.getValue(42);
            return answer instanceof Integer ? (Integer) answer : 1;
        }

        private AppParams jsCore(int kind, Object... values) {
            AppParams in = new AppParams();
            for (int i = 0; i < values.length; i++) {
                in.setValue(i + 1, values[i]);
            }
            AppParams out = new AppParams();
            provider.ndkHandleEventFromJni(1, JS_CORE, kind, in, out);
            return out;
        }

        public void addPin(String panel, int kind, String id, String label, String icon, String desc, Object onEvent) {
            if (onEvent instanceof Function) {
                pinListeners.put(id, (Function) onEvent);
            }
            jsCore(JSC_ADD_PIN, panel, kind, id, label, icon, desc);
        }

        public void pin(int kind, String id, String label, int page, double x, double y) {
            jsCore(kind, id, label, page, (float) x, (float) y);
        }

        public void clearPins() {
            pinListeners.clear();
            jsCore(JSC_CLEAR_PINS);
        }

        public void addAnnot(String xml, String cuserId) {
            jsCore(JSC_ADD_ANNOT, xml, cuserId);
        }

        public String annotXml(int page, String name) {
            return (String) jsCore(JSC_ANNOT_XML, page, name).getValue(0);
        }

        public void showWeb(String title, String url) {
            jsCore(JSC_SHOW_WEB, title, url);
        }

        public String deviceInfo() {
            return (String) jsCore(JSC_DEVICE_INFO).getValue(0);
        }

        public boolean offlineExpired(String start, int days) {
            AppParams out = jsCore(JSC_OFFLINE_EXPIRY, start, days);
            return Integer.valueOf(1).equals(out.getValue(0)) || Boolean.TRUE.equals(out.getValue(1));
        }
    }
}
