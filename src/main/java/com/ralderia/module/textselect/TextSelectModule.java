package com.ralderia.module.textselect;

import android.app.Activity;
import android.view.KeyEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.listener.ActivityAdapter;
import com.ralderia.app.listener.ActivityListener;
import com.ralderia.module.signature.SignatureTool;
import com.ralderia.read.ReaderManager;

/**
 * Registers the text select tool (the reader's last resort for touches on a page) and the
 * signature tool its menu starts (Back leaves it).
 */
public class TextSelectModule implements AppModule {
    private ReaderManager reader;
    private TextSelectTool textSelectTool;
    private SignatureTool signatureTool;

    @Override
    public String getName() {
        return "TextSelectModule";
    }

    @Override
    public boolean loadModule() {
        reader = AppContext.getInstance().getReaderManager();
        textSelectTool = new TextSelectTool();
        signatureTool = new SignatureTool();
        reader.getToolManager().registerTool(textSelectTool);
        reader.getToolManager().registerTool(signatureTool);
        reader.registerActivityListener(backListener);
        return true;
    }

    @Override
    public boolean unloadModule() {
        textSelectTool.detachListeners();
        reader.getToolManager().unregisterTool(textSelectTool);
        reader.getToolManager().unregisterTool(signatureTool);
        reader.unregisterActivityListener(backListener);
        return true;
    }

    /** Back leaves the signature tool, which then signs. */
    private final ActivityListener backListener = new ActivityAdapter() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            return signatureTool.onKeyDown(keyCode, event);
        }
    };
}
