package com.ralderia.module.textselect;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.module.signature.SignatureTool;
import com.ralderia.read.ReaderManager;

/**
 * Registers the text select tool (the reader's last resort for touches on a page) and the
 * signature tool its menu starts.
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
        return true;
    }

    @Override
    public boolean unloadModule() {
        textSelectTool.detachListeners();
        reader.getToolManager().unregisterTool(textSelectTool);
        reader.getToolManager().unregisterTool(signatureTool);
        return true;
    }
}
