/*
 * Declares the callbacks that DN_Core.openDocument passes to the native side as its provider
 * argument. They cover alerts, generic get requests, uuids, memory figures, folder paths, block
 * reads and sizes through IAppFileAccess, event dispatch, and current-date strings. A concrete
 * implementation must supply every one of them.
 */
package com.ralderia.doc.nativ;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.IAppFileAccess;

public interface IDN_AppProvider {
    public int ndkAlert(String appName, String msg, int type);

    public int ndkGet(AppParams dict, AppParams dictResult);

    public String ndkGetUuid(boolean generate);

    public long ndkGetRuntimeMemory();

    public long ndkGetAvailMemory();

    public long ndkGetThreshholdMemory();

    public String ndkGetFilesDir();

    public String ndkGetDiskCacheFolder();

    public byte[] ndkFileReadBlock(IAppFileAccess fileAccess, int offset, int size);

    public int ndkFileGetSize(IAppFileAccess fileAccess);

    public int ndkFileGetSchema(IAppFileAccess fileAccess, AppResult appResult, String uuid);

    public int ndkHandleEventFromJni(int id, String uuid, int page, AppParams param1, AppParams param2);

    public boolean ndkIsLowMemory();

    public String ndkCurrentToDocumentDate();

    public String ndkCurrentToTDateHHMM();
}
