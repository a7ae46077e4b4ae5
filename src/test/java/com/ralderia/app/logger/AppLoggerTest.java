package com.ralderia.app.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.ralderia.app.util.AppFileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
    private final File logFile = new File(AppFileUtil.getSDPath() + "/Foxit/FxLog.txt");

    @Before
    public void useThisTestsStorage() {
        FileLogger.writer = null;
    }

    private static ShadowLog.LogItem last(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1);
    }

    @Test
    public void entriesGoToLogcatAndTheLogFile() throws Exception {
        AppLogger.warn("Viewer", "page 3 failed");
        assertEquals(Log.WARN, last("Viewer").type);
        assertEquals("Viewer: page 3 failed", last("Viewer").msg);
        assertEquals(1, FileLogger.writeLog("Reader.java", "openDocument"));
        String text = new String(Files.readAllBytes(logFile.toPath()));
        assertTrue(text, text.contains("Warn\r\npage 3 failed\r\n"));
        assertTrue(text, text.endsWith("Reader.java\r\nopenDocument\r\n"));
    }

    @Test
    public void logcatStillGetsEntriesWhenTheFileCannotBeOpened() throws Exception {
        new File(AppFileUtil.getSDPath()).mkdirs();
        assertTrue(new File(AppFileUtil.getSDPath(), "Foxit").createNewFile());
        assertEquals(0, FileLogger.writeLog("Reader.java", "openDocument"));
        AppLogger.error("Viewer", "no file");
        assertEquals("Viewer: no file", last("Viewer").msg);
    }
}
