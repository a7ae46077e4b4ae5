package com.ralderia.doc;

import com.ralderia.app.common.IAppFileAccess;

public class DocumentSource {
    /**
     * Value 1. resolvePage returns mode as-is when it equals one of these three constants.
     */
    public static int MODE_FILE = 1;
    public static int MODE_STREAM = 2;
    public static int MODE_MEMORY = 3;

    public String path;
    public String title;
    public boolean readOnly;
    public String password;
    public boolean encrypted;
    public IAppFileAccess fileAccess;
    public int page;
    public int mode;
    public String cachePath;
    public String label;
    public int defaultMode = MODE_FILE;
    public int flags;
    public String extra;
    public int size;
    /** The mode the document was opened in (2: its security comes from flags and label). */
    public int initialMode;
    /** What a cloud reading file was opened from; null for other files. */
    public Object cloudInfo;
    /** The first-run guide's entry in the recent files: its id, and that it is a local file of type fileType. */
    public String docId;
    public boolean isLocalFile;
    public int fileType;
    /** The path the user opened, when the engine reads another file for it; else null. */
    public String originalPath;

    public DocumentSource() {
    }

    /**
     * A null source leaves every field at its default, with defaultMode = MODE_FILE. References
     * such as fileAccess are shared with the source, not duplicated.
     */
    public DocumentSource(DocumentSource documentSource) {
        if (documentSource != null) {
            this.path = documentSource.path;
            this.title = documentSource.title;
            this.readOnly = documentSource.readOnly;
            this.password = documentSource.password;
            this.encrypted = documentSource.encrypted;
            this.fileAccess = documentSource.fileAccess;
            this.page = documentSource.page;
            this.cachePath = documentSource.cachePath;
            this.flags = documentSource.flags;
            this.label = documentSource.label;
            this.mode = documentSource.mode;
            this.defaultMode = documentSource.defaultMode;
            this.extra = documentSource.extra;
            this.size = documentSource.size;
            this.initialMode = documentSource.initialMode;
            this.cloudInfo = documentSource.cloudInfo;
            this.docId = documentSource.docId;
            this.isLocalFile = documentSource.isLocalFile;
            this.fileType = documentSource.fileType;
            this.originalPath = documentSource.originalPath;
        }
    }

    /**
     * Returns mode when it is 1, 2 or 3, otherwise page. For example, mode 2 gives 2, while mode 0
     * with page 5 gives 5.
     */
    public int resolvePage() {
        if (this.mode == MODE_FILE || this.mode == MODE_STREAM || this.mode == MODE_MEMORY) {
            return this.mode;
        }
        return this.page;
    }
}
