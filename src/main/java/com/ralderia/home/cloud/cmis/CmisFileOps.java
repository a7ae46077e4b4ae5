/*
 * Manages documents and folders in a CMIS repository through one session: it looks up or creates
 * folders, uploads documents while handling names that are already taken, and renames, checks and
 * deletes objects. Path-based work goes through getObjectByPath, so a missing path becomes null.
 * The id-based rename and delete fetch the object directly and let lookup errors reach the caller.
 * Upload needs the target Folder object and uses its path to probe for name collisions before it
 * creates the document.
 */
package com.ralderia.home.cloud.cmis;

import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.MimeUtil;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;

/**
 * Wraps one CMIS session. All path lookups go through getObjectByPath, which turns a not-found
 * result into null.
 */
public class CmisFileOps {

    /**
     * Given at construction and used by every method; the class never opens or closes it.
     */
    private Session session;

    public CmisFileOps(Session session) {
        this.session = session;
    }

    //查找指定路径下的指定文件，  当文件不存在时，返回null，  当文件存在时 返回该文件的详情
    public CmisObject getObjectByPath(String path) {
        CmisObject cmisObject = null;
        // Only not-found yields null; other failures propagate to the caller.
        try {
        	LogUtil.log("fx_cloud_session","获取到的session是-------"+ session.toString());
            cmisObject = session.getObjectByPath(path);
        } catch (CmisObjectNotFoundException e) {
        	LogUtil.log("Exception", "报错啦11！！！"+String.valueOf(getClass()) + e.getMessage());
        	LogUtil.log("fx_cloud_session","报错啦1211！！！session值是多少哦------"+ session.toString()+"文件的路径是："+path);
            e.printStackTrace();
            AppLogger.debug("jdoe", "getFloder Exception! : " + path);
        }
        return cmisObject;
    }

    /**
     * @param parentFolderPath 父文件夹路径
     * @param folderName       子文件夹名称
     */
    public String getOrCreateFolderId(String parentFolderPath, String folderName) {

        // Stays empty when the parent path does not exist or is not a folder, so callers must
        // treat "" as failure.
        String folderId = "";
        CmisObject cmisObject = null;
        Map<String, String> properties = null;

        LogUtil.log("fx_cloud_session","createFolder被调用了--------------------"+parentFolderPath);
        // The two parts are joined with no separator, so parentFolderPath must end with a slash:
        // "/docs/" and "a" look up "/docs/a", while "/docs" and "a" would look up "/docsa".
        cmisObject = getObjectByPath(String.format("%s%s", parentFolderPath, folderName));

        if (cmisObject != null) {
            folderId = cmisObject.getId();

        } else {
            AppLogger.debug("jdoe", "folder not found ,then create it .path : " + parentFolderPath+" "+folderName);
            LogUtil.log("fx_cloud_session","createFolder被调用了--------------------"+parentFolderPath);
            cmisObject = getObjectByPath(parentFolderPath);

            if (cmisObject == null) {
                return folderId;
            }

            // Compares the base type's string form with "CMIS_FOLDER"; a document at the parent
            // path skips creation and only logs.
            if (cmisObject.getBaseTypeId().toString().equals("CMIS_FOLDER")) {
                Folder parentFolder = (Folder) cmisObject;
                properties = new HashMap<String, String>();
                properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
                properties.put(PropertyIds.NAME, folderName);
                Folder newFolder = parentFolder.createFolder(properties);
                folderId = newFolder.getId();
            } else {
                AppLogger.debug("jdoe", String.format("%s not a valid directory", parentFolderPath));
            }
        }

        return folderId;
    }

    /**
     * Names ending in ".pdf-update" replace any existing document with the same name. Other names
     * take the first free "name(n)" variant. The created document is returned.
     */
    public Document uploadDocument(Folder parentFolder, String fileName, InputStream inputStream, BigInteger size) throws Exception {

        //折分文件名称  (名字是abc    后缀是 .xml)
        int dotIndex = fileName.lastIndexOf('.');
        // Splits at the last dot: "a.b.pdf" gives base "a.b" and extension ".pdf", while "readme"
        // gives base "readme" and an empty extension.
        String fileFormat = dotIndex < 0 ? "" : fileName.substring(dotIndex);
        String path = parentFolder.getPath() + "/" + fileName;
        String justFileName = dotIndex < 0 ? fileName : fileName.substring(0,dotIndex);
        LogUtil.log("fx_cloud_session","uploadfile1--------------------"+path);
        /*判断 是否为文档保存的文件        文件名字为  abc.pdf-update
          如果 是文档保存的文件， 则删除文件夹下名字重复的文件，
                如果不是文档保存的文件， 则把文件重命名                    */
        if (fileFormat.equalsIgnoreCase("." + "pdf-update")) {
            //删除文件夹下名字重复的文件
            CmisObject file = getObjectByPath(path);
            // The existing object at the same path is deleted before creation, so the upload takes
            // over its name.
            if (file != null) {
                ((Document) file).delete();
            }
        } else {
            /*如果上传的文件  abc.pdf在文件夹中存在，则依次寻找下一个可用的文件名,
            如abc(1).pdf abc(2).pdf ,以次类推*/
            String candidateName = justFileName;
            String candidatePath = path;
            int i;
            // Probes at most 20 names: the original, then name(1) up to name(19). If "abc.pdf" is
            // taken and "abc(1).pdf" is free, the loop breaks with i = 2 and candidateName
            // "abc(1)".
            for(i=1;i<21;i++){
            	LogUtil.log("fx_cloud_session","uploadfile2--------------------"+candidatePath);
                CmisObject cmisObject = getObjectByPath(candidatePath);
                if (cmisObject == null) {
                    break;
                } else {
                    AppLogger.debug("jdoe", "not null " + candidatePath);
                    candidateName=justFileName+"("+i+")";
                    candidatePath=parentFolder.getPath() + "/" + candidateName + fileFormat;
                }
            }

            AppLogger.debug("jdoe", String.format("uploadeFile : %s, index %d", candidateName+ fileFormat, i));

            // All 20 probed names were taken. The last pass only prepared "abc(20)" without
            // checking it, so the original document is deleted and its name reused.
            if (i == 21){
            	LogUtil.log("fx_cloud_session","uploadfile3--------------------"+path);
                CmisObject file = getObjectByPath(path);
                ((Document) file).delete();
                candidateName = justFileName;
            }
            justFileName = candidateName;
        }

        Map<String, String> properties = new HashMap<String, String>();
        // The stored name keeps the full extension, so a ".pdf-update" upload is stored under that
        // extension too.
        properties.put(PropertyIds.NAME, justFileName + fileFormat);
        properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");

        // MimeUtil picks the type from the extension; ".pdf-update" is mapped to PDF explicitly
        // below.
        String mimeType = MimeUtil.getMimeType(fileFormat);
        if (fileFormat.equalsIgnoreCase("." + "pdf-update") ) {
            mimeType = "application/pdf";
        }
        ContentStreamImpl contentStream = new ContentStreamImpl(justFileName + fileFormat, size, mimeType,
                inputStream);

        // Created as a major version, with the caller's size and stream passed unchanged to the
        // repository.
        Document newDoc = parentFolder.createDocument(properties, contentStream, VersioningState.MAJOR);

        return newDoc;
    }

    /**
     * Fetches the object by id and renames it in place; anything that is not a folder is treated
     * as a document. Returns the id the repository reports after the rename.
     */
    public ObjectId renameObject(String id, String newName) {

        CmisObject cmisObject = session.getObject(session.createObjectId(id));
        ObjectId objectId = null;

        if (cmisObject.getBaseTypeId().toString().equals("CMIS_FOLDER")) {
            Folder folder = (Folder) cmisObject;
            objectId = folder.rename(newName, true);
        } else {
            Document document = (Document) cmisObject;
            objectId = document.rename(newName, true);
        }

        return objectId;
    }


    /**
     * Any exception during the lookup, including not-found, is logged and turns into false.
     */
    public boolean objectExists(String id) {
        boolean exists = false;
        try {
            CmisObject cmisObject = session.getObject(session.createObjectId(id));

            if (cmisObject != null) {
                exists = true;
            }

        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass()) + e.getMessage());
        }
        return exists;
    }

    public void deleteObject(String id) {
        CmisObject cmisObject = session.getObject(session.createObjectId(id));

        if (cmisObject.getBaseTypeId().toString().equals("CMIS_FOLDER")) {
            Folder folder = (Folder) cmisObject;
            // Removes the folder and everything below it across all versions, stopping at the
            // first failure because continue-on-failure is false.
            folder.deleteTree(true, UnfileObject.DELETE, false);
        } else {
            Document document = (Document) cmisObject;
            document.delete();
        }
    }
}
