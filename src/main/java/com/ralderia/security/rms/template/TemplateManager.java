/*
 * Keeps rights-management policy templates and watermark settings: it turns rights and option
 * choices into policy descriptors, stores named ones as XML files under the app's files directory,
 * and answers questions about the rights a descriptor grants. createDescriptor builds the
 * user-rights entries, then sets expiry, referrer and an embedded watermark, saves named
 * descriptors on a background thread and adds every result to the in-memory list. loadTemplates
 * and loadWatermarks each install a fresh list at once and fill it from their folder on the app
 * thread manager, passing that same list to the callback. Removal drops the entry from memory
 * first, then deletes the matching file in the background. The rights queries read the view entry,
 * the first user-rights entry holding neither OWNER nor MODIFY.
 */
package com.ralderia.security.rms.template;

import android.os.Environment;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.security.rms.watermark.WatermarkReader;
import com.ralderia.security.rms.watermark.WatermarkSettings;
import com.microsoft.rightsmanagement.EditableDocumentRights;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.UserRights;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 *
 * The TemplateManager class is implement of <span class="style1">TemplateStore</span> interface.
 * The TemplateManager class has an instance<span class="style1"> Template</span> that is created when the class is loaded.
 * <p/>
 *  templatePath and watermarkPath is the default path of template and watermark.
 *  policies maintain a list of rms templates.
 *  watermarks maintain a list of watermarks.
 */

public class TemplateManager implements TemplateStore {
    /**
     * Starts on external storage, but static initializers run in text order, so the constructor
     * called from the static block below then replaces both paths with folders under the app's
     * files directory.
     */
    public static String templatePath = Environment.getExternalStorageDirectory() + "/Foxit/RMSTemplate/";
    public static String watermarkPath = Environment.getExternalStorageDirectory() + "/Foxit/RMSWatermark/";

    /**
     * Shared store returned by getInstance, built once when the class loads.
     */
    private static TemplateStore instance;

    static {

        // Construction at class load needs AppContext to hold a context already, since the
        // constructor reads its files directory.
        instance = new TemplateManager();
    }

    /**
     * Descriptors known in memory; null until loadTemplates installs a list, after which the
     * loader and createDescriptor both add to it while holding the list's own lock.
     */
    private ArrayList<PolicyDescriptor> policies;
    /**
     * Null until loadWatermarks installs a list; addWatermark does nothing before that.
     */
    private ArrayList<WatermarkSettings> watermarks;

    private FileFilter xmlFilter = new FileFilter() {

        @Override
        public boolean accept(File file) {
            // Null, hidden, unreadable and non-regular entries such as folders are rejected before
            // the name is checked.
            if (file == null || file.isHidden() || !file.canRead() || !file.isFile())
                return false;
            // Lower-casing lets "A.XML" match as well as "a.xml".
            String fileName = file.getName().toLowerCase();
            boolean result = fileName.endsWith(".xml");
            return result;
        }

    };

    /**
     * Every construction points both shared static paths at the app's private files directory.
     */
    public TemplateManager() {
        templatePath = AppContext.getInstance().getContext().getFilesDir() + "/RMSTemplate/";
        watermarkPath = AppContext.getInstance().getContext().getFilesDir() + "/RMSWatermark/";
    }

    @Override
    public PolicyDescriptor createDescriptor(String name, String description, PolicyInfo policyInfo) {
        ArrayList<RightsGroup> rightsGroups = policyInfo.getRightsInfo().getRightsGroups();
        ArrayList<OptionGroup> optionGroups = policyInfo.getOptionsInfo().getOptionGroups();

        // User rights are built from the same option groups as the loop below, which reads only
        // the expiry, referrer, authentication and watermark options.
        ArrayList<UserRights> userRightsList = buildUserRights(rightsGroups, optionGroups);
        PolicyDescriptor descriptor = PolicyDescriptor.createPolicyDescriptorFromUserRights(userRightsList);

        String expiryDate = "";
        String expiryTime = "";

        String strReferrer = "";
        boolean authenticated = false;
        boolean hasExpiry = false;

        boolean bWaterMark = false;
        Map<String, String> strEncAppData = null;

        // Group ids are matched exactly; if one id appears twice, the later group's values win.
        for (OptionGroup blockUI : optionGroups) {
            if (blockUI.getId().equals("MORE_OPTIONS_GROUP_EXPIRES_ID")) {
                hasExpiry = blockUI.isChecked();
                // Within the expiry group, date items give the date text and time items give the
                // time text.
                for (OptionItem last : blockUI.getItems()) {
                    if (last.isDate()) {
                        expiryDate = last.getValue();
                    } else if (last.isTime()) {
                        expiryTime = last.getValue();
                    }
                }
            } else if (blockUI.getId().equals("MORE_OPTIONS_GROUP_REQUST_ID")) {
                strReferrer = blockUI.getText();
            } else if (blockUI.getId().equals("MORE_OPTIONS_GROUP_AUTHENTICATED_ID")) {
                authenticated = blockUI.isChecked();
            } else if (blockUI.getId().equals("MORE_OPTIONS_GROUP_WATERMARK_ID")) {
                bWaterMark = blockUI.isChecked();
            }
        }

        if (hasExpiry) {
            // Date and time are joined with one space before parsing, e.g. date "D" and time "T"
            // give "D T"; without the expiry option no validity date is set.
            descriptor.setContentValidUntil(DateUtil.parseDateTime(expiryDate + " " + expiryTime));
        }
        if (!CommonUtil.isEmpty(strReferrer)) {
            descriptor.setReferrer(strReferrer);
        }
        // A watermark is embedded only when its option is checked and the chosen watermark has
        // non-empty XML.
        if (bWaterMark && policyInfo.getOptionsInfo().getWatermark() != null
                && !CommonUtil.isEmpty(policyInfo.getOptionsInfo().getWatermark().getXml())) {
            strEncAppData = new HashMap<String, String>();
            // Key built as prefix, watermark name, "_LCID_" and 1034, e.g. name "Draft" gives
            // "FXRMSDWM-Draft_LCID_1034"; getWatermark cuts the name back out of this key.
            strEncAppData.put("FXRMSDWM-" + policyInfo.getOptionsInfo().getWatermark().getName() + "_LCID_" + 1034, policyInfo.getOptionsInfo().getWatermark().getXml());
            descriptor.setEncryptedAppData(strEncAppData);
        }
        // If either the name or the description is empty, both get fixed defaults and the
        // descriptor is not written to disk, though it is still added to the list below.
        if (CommonUtil.isEmpty(name) || CommonUtil.isEmpty(description)) {
            name = "Restricted Access";
            description = "descriptor";
            descriptor.setName(name);
            descriptor.setDescription(description);
        } else {
            final PolicyDescriptor target = descriptor;
            descriptor.setName(name);
            descriptor.setDescription(description);
            // Writing happens on its own thread with no callback, so the file may not exist yet
            // when this method returns.
            saveTemplate(target, null);
        }

        // Synchronizes on the same list object that loadTemplates' worker locks while adding.
        final ArrayList<PolicyDescriptor> list = policies;
        synchronized (list) {
            list.add(descriptor);
        }
        return descriptor;
    }

    /**
     * Builds the XML tree for a descriptor and writes it on a new thread; the result is reported
     * through the callback handed to TemplateXmlWriter.save.
     */
    public void saveTemplate(final PolicyDescriptor descriptor, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Document document = TemplateXmlWriter.createDocument();
                Element body = document.getRootElement().addElement("BODY");
                // The issuer, name, description, validity and referrer sections are written in
                // that order before WORK, and app data is written after it.
                body.addAttribute("type", "Microsoft Rights Template").addAttribute("version", "3");

                TemplateXmlWriter.writeIssuer(body);
                TemplateXmlWriter.writeName(body, descriptor);

                TemplateXmlWriter.writeDescription(body, descriptor);

                TemplateXmlWriter.writeValidity(body, descriptor);

                TemplateXmlWriter.writeReferrer(body, descriptor);

                // WORK holds an OBJECT with an ID whose type is empty, and a single rights group
                // named "Main-Rights" that wraps the rights list.
                Element work = body.addElement("WORK");
                Element work_object = work.addElement("OBJECT");
                work_object.addElement("ID").addAttribute("type", "");
                Element rightsgroup = work.addElement("RIGHTSGROUP");
                rightsgroup.addAttribute("name", "Main-Rights");
                Element rightsList = rightsgroup.addElement("RIGHTSLIST");
                TemplateXmlWriter.writeRights(rightsList, descriptor);

                TemplateXmlWriter.writeAppData(body, descriptor);

                // The file is named after the descriptor, so saving two descriptors with the same
                // name targets the same path.
                final File file = new File(templatePath + descriptor.getName() + ".xml");
                TemplateXmlWriter.save(file, document, callback);
            }
        }).start();
    }

    /**
     * Parses one template file into a descriptor; returns null when parsing fails, the root is not
     * XrML, or no user rights can be read.
     */
    public PolicyDescriptor readTemplate(File file) {
        SAXReader reader = new SAXReader();
        // external entities are never resolved while reading template files
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // A failure to switch off the entity features is only logged, and reading goes on.
            e.printStackTrace();
        }
        Document document = null;
        try {
            // Parse errors are logged and leave document null, which returns null just below.
            document = reader.read(file);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        if (document == null) {
            return null;
        }
        String id = "XrML";
        String rootName = document.getRootElement().getName();
        // Only documents whose root element is named XrML are treated as templates.
        if (!id.equals(rootName)) {
            return null;
        }

        Date expiry = TemplateXmlReader.readExpiry(document);

        // The issuer and work results are not kept; only expiry, name, description, referrer,
        // rights and app data reach the descriptor.
        TemplateXmlReader.readIssuer(document);

        String name = TemplateXmlReader.readName(document);

        String description = TemplateXmlReader.readDescription(document);

        String referrer = TemplateXmlReader.readReferrer(document);

        TemplateXmlReader.readWork(document);

        ArrayList<UserRights> templateList = TemplateXmlReader.readUserRights(document);

        Map<String, String> strEncAppData = TemplateXmlReader.readAppData(document);

        PolicyDescriptor descript = null;
        // Without a rights list no descriptor is made; when there is one, expiry, referrer and app
        // data are set only if present.
        if (templateList != null) {
            descript = PolicyDescriptor.createPolicyDescriptorFromUserRights(templateList);
            descript.setName(name);
            descript.setDescription(description);

            if (expiry != null) {
                descript.setContentValidUntil(expiry);
            }
            if (referrer != null) {
                descript.setReferrer(referrer);
            }
            if (strEncAppData != null) {
                descript.setEncryptedAppData(strEncAppData);
            }
        }

        return descript;
    }

    @Override
    public void loadTemplates(final LoadCallback callback) {
        // The empty list is installed before the background work starts, so getTemplates returns
        // this list at once and sees it fill as files are read.
        final ArrayList<PolicyDescriptor> list = new ArrayList<PolicyDescriptor>();
        policies = list;
        AppContext.getInstance().getThreadManager().execute(new Runnable() {

            @Override
            public void run() {
                File parent = new File(templatePath);
                if (!parent.exists()) {
                    // A missing folder is created, so the first load finds no files and hands back
                    // an empty list.
                    parent.mkdirs();
                }

                File[] files = parent.listFiles(xmlFilter);
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        // Files that fail to parse, or are not templates, are skipped without
                        // being reported.
                        PolicyDescriptor template = readTemplate(file);
                        if (template != null) {
                            synchronized (list) {
                                list.add(template);
                            }
                        }
                    }
                }

                if (callback != null) {
                    // Runs on the worker thread and receives the same list that policies now
                    // refers to.
                    callback.onResult(list);
                }
            }
        });
    }

    @Override
    public ArrayList<PolicyDescriptor> getTemplates() {
        // Returns null before the first loadTemplates, and a list that may still be filling while
        // a load is running.
        return policies;
    }

    @Override
    public void removeTemplate(PolicyDescriptor descriptor, final LoadCallback callback) {
        if (policies != null) {
            // Descriptors are matched by name only; scanning from the end removes just the last
            // entry with that name.
            for (int i = policies.size() - 1; i >= 0; i--) {
                if (policies.get(i).getName().equals(descriptor.getName())) {
                    policies.remove(i);
                    break;
                }
            }
        }

        // The file is deleted even when nothing matched in memory or the list was never loaded.
        deleteTemplateFile(descriptor.getName(), new File(templatePath), callback);
    }

    /**
     * Shared by template and watermark removal: finds, in the given folder, the file named name
     * plus ".xml" among the files the XML filter accepts and deletes it, then calls back.
     */
    private void deleteTemplateFile(final String name, final File parent, final LoadCallback callback) {
        AppContext.getInstance().getThreadManager().execute(new Runnable() {

            @Override
            public void run() {
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                File[] files = parent.listFiles(xmlFilter);
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        // The match is exact and case-sensitive, unlike the filter, so "Draft.XML"
                        // is not deleted for the name "Draft".
                        if ((file.getName().equals(name + ".xml")) && (file.isFile())) {
                            file.delete();
                            break;
                        }
                    }
                }
                if (callback != null) {
                    // The callback always gets null here, not a list.
                    callback.onResult(null);
                }
            }
        });
    }

    @Override
    public WatermarkSettings getWatermark(PolicyDescriptor descriptor) {

        WatermarkSettings watermark = null;
        // With no descriptor, a fixed built-in watermark definition is returned.
        if (descriptor == null) {
            String text =
                    "<?xml version=\"1.0\"?><WatermarkSettings version=\"1\">" +
                            "<TextMarkup name=\"Highly Confidential\">HIGHLY CONFIDENTIAL<Font name=\"System\" size=\"48\" underline=\"0\"/><Color b=\"0\" g=\"0\" r=\"0\"/><TextAlign value=\"0\"/><Rotation value=\"45\"/><Opacity value=\"20\"/><Scale value=\"50\"/><PageRange from=\"1\" subtype=\"1\" to=\"5\" type=\"0\"/><Location horizvalue=\"0\" type=\"4\" unit=\"1\" vertvalue=\"0\"/></TextMarkup>" +
                            "<TextMarkup name=\"Open time\">$DATE$&amp;#x0D;&amp;#x0A;$TIME$<Font name=\"System\" size=\"24\" underline=\"0\"/><Color b=\"0\" g=\"0\" r=\"0\"/><TextAlign value=\"0\"/><Rotation value=\"0\"/><Opacity value=\"20\"/><Scale value=\"20\"/><PageRange from=\"1\" subtype=\"0\" to=\"1\" type=\"0\"/><Location horizvalue=\"3.43\" type=\"8\" unit=\"1\" vertvalue=\"0.8\"/></TextMarkup>" +
                            "<TextMarkup name=\"Current User\">$CURRENTUSER_EMAIL$<Font name=\"System\" size=\"24\" underline=\"0\"/><Color b=\"0\" g=\"0\" r=\"0\"/><TextAlign value=\"0\"/><Rotation value=\"0\"/><Opacity value=\"20\"/><Scale value=\"50\"/><PageRange from=\"1\" subtype=\"0\" to=\"1\" type=\"0\"/><Location horizvalue=\"2.65\" type=\"0\" unit=\"1\" vertvalue=\"1.97\"/></TextMarkup>" +
                            "</WatermarkSettings>";
            watermark = new WatermarkSettings();
            watermark.setXml(text, false);
        } else {
            watermark = new WatermarkSettings();
            // Otherwise the watermark comes from the descriptor's encrypted app data, the store
            // that createDescriptor writes to.
            Map<String, String> dataMap = descriptor.getEncryptedAppData();

            if (dataMap != null && dataMap.keySet() != null) {
                for (String key : dataMap.keySet()) {
                    // Keys are trimmed before the prefix test, and the first matching key ends the
                    // search.
                    if (key != null && key.trim().startsWith("FXRMSDWM-")) {
                        watermark.setXml(dataMap.get(key), true);
                        // watermark name, without the prefix and the _LCID_ suffix
                        watermark.setName(key.trim().substring("FXRMSDWM-".length(),
                                key.trim().length() - ("_LCID_".length() + 4)));
                        break;
                    }
                }
            }
        }
        // When no key matches, this is an empty WatermarkSettings, not null.
        return watermark;
    }

    @Override
    public void loadWatermarks(final LoadCallback callback) {
        // A new list is installed at once; the worker fills it and passes it to the callback.
        watermarks = new ArrayList<WatermarkSettings>();
        AppContext.getInstance().getThreadManager().execute(new Runnable() {

            @Override
            public void run() {
                File parent = new File(watermarkPath);
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                File[] files = parent.listFiles(xmlFilter);
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        // Files that WatermarkReader cannot turn into settings are skipped.
                        WatermarkSettings watermark = WatermarkReader.read(file);
                        if (watermark != null) {
                            watermarks.add(watermark);
                        }
                    }
                }
                if (callback != null) {
                    callback.onResult(watermarks);
                }
            }
        });
    }

    @Override
    public ArrayList<WatermarkSettings> getWatermarks() {
        return watermarks;
    }

    @Override
    public void addWatermark(WatermarkSettings watermark) {
        if (watermark != null && watermarks != null) {
            // Duplicates are detected by WatermarkSettings equality, which decides whether two
            // objects count as the same.
            if (!watermarks.contains(watermark)) {
                watermarks.add(watermark);
            }
        }
    }

    @Override
    public void removeWatermark(WatermarkSettings watermark, final LoadCallback callback) {
        if (watermarks != null) {
            for (int i = watermarks.size() - 1; i >= 0; i--) {
                // As with templates, removal is by name, scanning from the end and removing only
                // one entry.
                if (watermarks.get(i).getName().equals(watermark.getName())) {
                    watermarks.remove(i);
                    break;
                }
            }
        }
        // The watermark file is looked up by name in the watermark folder using the same deletion
        // routine as templates.
        deleteTemplateFile(watermark.getName(), new File(watermarkPath), callback);
    }

    @Override
    public ArrayList<String> getViewUsers(PolicyDescriptor descriptor) {
        // Returns a copy of the users on the first entry having neither OWNER nor MODIFY; with the
        // order buildUserRights uses, that is the view entry when one exists.
        if (descriptor.getUserRightsList() != null) {
            for (UserRights userRights : descriptor.getUserRightsList()) {
                if (userRights.getRights().contains("OWNER")
                        || userRights.getRights().contains("MODIFY")) {
                    continue;
                }
                // Only the first such entry is used; later plain entries are ignored.
                return new ArrayList<String>(userRights.getUsers());
            }
        }
        return new ArrayList<String>();
    }

    @Override
    public ArrayList<String> getEditorUsers(PolicyDescriptor descriptor) {
        // Skips owner entries and returns a copy of the users of the first entry holding MODIFY,
        // or an empty list.
        if (descriptor.getUserRightsList() != null) {
            for (UserRights userRights : descriptor.getUserRightsList()) {
                if (userRights.getRights().contains("OWNER")) {
                    continue;
                }
                if (userRights.getRights().contains("MODIFY")) {
                    return new ArrayList<String>(userRights.getUsers());
                }
            }
        }
        return new ArrayList<String>();
    }

    @Override
    public ArrayList<String> getOwnerUsers(PolicyDescriptor descriptor) {
        // Copy of the users on the first entry holding OWNER; empty when there is none.
        if (descriptor.getUserRightsList() != null) {
            for (UserRights userRights : descriptor.getUserRightsList()) {
                if (userRights.getRights().contains("OWNER")) {
                    return new ArrayList<String>(userRights.getUsers());
                }
            }
        }
        return new ArrayList<String>();
    }

    @Override
    public boolean hasExpiry(PolicyDescriptor descriptor) {
        // Any set validity date counts as an expiry, whether it is past or future.
        Date date = descriptor.getContentValidUntil();
        if (date != null) {
            return true;
        }
        return false;
    }

    @Override
    public String getReferrer(PolicyDescriptor descriptor) {
        return descriptor.getReferrer();
    }

    @Override
    public String getExpiryDateText(PolicyDescriptor descriptor) {
        if (descriptor.getContentValidUntil() != null) {
            return DateUtil.formatDate(descriptor.getContentValidUntil());
        }
        return null;
    }

    @Override
    public String getExpiryTimeText(PolicyDescriptor descriptor) {
        if (descriptor.getContentValidUntil() != null) {
            return DateUtil.formatTime(descriptor.getContentValidUntil());
        }
        return null;
    }

    @Override
    public boolean isExportable(PolicyDescriptor descriptor) {
        // No descriptor is reported as exportable.
        return false;
    }

    @Override
    public boolean hasWatermark(PolicyDescriptor descriptor) {
        // Uses the same prefix test as getWatermark, so this is true exactly when getWatermark
        // would find a key.
        Map<String, String> dataMap = descriptor.getEncryptedAppData();

        if (dataMap != null && dataMap.keySet() != null) {
            for (String key : dataMap.keySet()) {
                if (key != null && key.trim().startsWith("FXRMSDWM-")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean canExtract(PolicyDescriptor descriptor) {
        // Like canComment and canPrint, this looks only at the first entry without OWNER or
        // MODIFY; with no such entry the answer is false.
        if (descriptor.getUserRightsList() != null) {
            for (UserRights userRights : descriptor.getUserRightsList()) {
                if (userRights.getRights().contains("OWNER")
                        || userRights.getRights().contains("MODIFY")) {
                    continue;
                }
                // Both extract rights are needed, which matches how buildUserRights adds them as a
                // pair for the copy option.
                return userRights.getRights().contains("EXTRACT")
                        && userRights.getRights().contains("EXTRACTACCESS");
            }
        }
        return false;
    }

    @Override
    public boolean canComment(PolicyDescriptor descriptor) {
        if (descriptor.getUserRightsList() != null) {
            for (UserRights userRights : descriptor.getUserRightsList()) {
                if (userRights.getRights().contains("OWNER")
                        || userRights.getRights().contains("MODIFY")) {
                    continue;
                }
                // True when the view entry has COMMENT, which buildUserRights adds only when the
                // comment option is checked.
                return userRights.getRights().contains("COMMENT");
            }

        }
        return false;
    }

    @Override
    public boolean canPrint(PolicyDescriptor descriptor) {
        if (descriptor.getUserRightsList() != null) {
            for (UserRights userRights : descriptor.getUserRightsList()) {
                if (userRights.getRights().contains("OWNER")
                        || userRights.getRights().contains("MODIFY")) {
                    continue;
                }
                // Either PRINT or PRINTHIGH is enough.
                return userRights.getRights().contains("PRINT")
                        || userRights.getRights().contains("PRINTHIGH");
            }

        }
        return false;
    }

    /**
     * Turns rights groups and option checkboxes into up to three entries, in the order view,
     * editor, owner; view and editor entries are left out when they have no users.
     */
    private ArrayList<UserRights> buildUserRights(ArrayList<RightsGroup> rightsGroups, ArrayList<OptionGroup> optionGroups) {
        ArrayList<UserRights> templateList = new ArrayList<UserRights>();

        ArrayList<String> viewUsers = new ArrayList<String>();
        ArrayList<String> editorUsers = new ArrayList<String>();
        ArrayList<String> ownerUsers = new ArrayList<String>();

        for (RightsGroup group : rightsGroups) {
            // Type 0x0001 is view, 0x0002 editor and 0x0004 owner; a later group of the same type
            // replaces the earlier users, and other types are ignored.
            if (group.type == 0x0001) {
                viewUsers = group.users;
            } else if (group.type == 0x0002) {
                editorUsers = group.users;
            } else if (group.type == 0x0004) {
                ownerUsers = group.users;
            }
        }

        boolean bCopy = false;
        boolean bComment = false;
        boolean bPrint = false;

        for (OptionGroup blockUI : optionGroups) {
            if (blockUI.getId().equals("MORE_OPTIONS_GROUP_COPY_ID")) {
                bCopy = blockUI.isChecked();
            } else if (blockUI.getId().equals("MORE_OPTIONS_GROUP_COMMENT_ID")) {
                bComment = blockUI.isChecked();
            }
            else if (blockUI.getId().equals("MORE_OPTIONS_GROUP_PRINT_ID")) {
                bPrint = blockUI.isChecked();
            }
        }

        // With copy and print checked but not comment, viewers get VIEW, EXTRACT, EXTRACTACCESS,
        // PRINT, PRINTHIGH and PRINTLOW.
        ArrayList<String> viewRights = new ArrayList<String>();
        viewRights.add("VIEW");
        if (bCopy) {
            viewRights.add("EXTRACT");
            viewRights.add("EXTRACTACCESS");
        }
        if (bComment) {
            viewRights.add("COMMENT");
        }
        if (bPrint) {
            viewRights.add("PRINT");
            viewRights.add("PRINTHIGH");
            viewRights.add("PRINTLOW");

        }
        // An empty viewer list adds no view entry, so the rights queries then find none and return
        // false.
        if (viewUsers.size() != 0) {
            templateList.add(new UserRights(viewUsers, viewRights));//Added with view rights(View)
        }

        // Editors always get these eight rights, plus the three print rights when printing is
        // allowed.
        ArrayList<String> editRights = new ArrayList<String>();
        editRights.add("VIEW");
        editRights.add("COMMENT");
        editRights.add("EXTRACT");
        editRights.add("EXTRACTACCESS");
        editRights.add("MODIFY");
        editRights.add("FILLFORM");
        editRights.add("ASSEMBLE");
        editRights.add("ANNOTATE");
        if (bPrint) {
            editRights.add("PRINT");
            editRights.add("PRINTHIGH");
            editRights.add("PRINTLOW");

        }
        if (editorUsers.size() != 0) {
            templateList.add(new UserRights(editorUsers, editRights));//Added with edit rights(Editor)
        }

        ArrayList<String> ownerRights = new ArrayList<String>();
        // Owners get every editable right from the library, plus the two print levels.
        ownerRights.addAll(EditableDocumentRights.ALL);
        ownerRights.add("PRINTHIGH");
        ownerRights.add("PRINTLOW");

        // The owner entry is added even when the owner user list is empty.
        templateList.add(new UserRights(ownerUsers, ownerRights));//Added with owner rights(Owner)

        return templateList;
    }


    /**
     * This method judges whether the source list contains every element of the AIN parameter
     *
     * @param source source list
     * @param aIn the list to compare
     * @return true if every element of the AIN parameter can be found in the source list
     */
    public static boolean containsAny(ArrayList source, ArrayList aIn) {
        // Both null counts as contained, a null source contains nothing, and a null aIn is checked
        // as a single null element.
        if (source == null && aIn == null) {
            return true;
        }
        if (source == null && aIn != null) {
            return false;
        }
        if (source != null && aIn == null) {
            return source.contains(null);
        }
        // An empty aIn returns true; e.g. source [a, b] with aIn [a] is true, but with aIn [a, c]
        // it is false.
        for (Object item : aIn) {
            if (!source.contains(item)) {
                return false;
            }
        }
        return true;
    }


    /**
     * This method return the instance of this class
     *
     * @return instance
     */
    public static TemplateStore getInstance() {
        // Returns the shared store built when the class was loaded.
        return instance;
    }

}
