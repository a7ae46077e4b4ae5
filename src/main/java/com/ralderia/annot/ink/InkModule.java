package com.ralderia.annot.ink;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.propertybar.more.MoreItemCallback;

/** Registers the pen (InkToolHandler) and the handler of ink annotations with the reader. */
public class InkModule implements AppModule {
    private ReaderManager reader;
    private InkToolHandler tool;
    private InkAnnotHandler handler;

    @Override
    public String getName() {
        return "InkModule";
    }

    @Override
    public boolean loadModule() {
        reader = AppContext.getInstance().getReaderManager();
        tool = new InkToolHandler();
        handler = new InkAnnotHandler();
        reader.getToolManager().registerTool(tool);
        reader.getToolManager().registerAnnotHandler(handler);
        reader.getMainFrame().getMoreBar().registerItem(MoreItemCallback.forTool(tool, 10));
        return true;
    }

    @Override
    public boolean unloadModule() {
        reader.getToolManager().unregisterTool(tool);
        reader.getToolManager().unregisterAnnotHandler(handler);
        return true;
    }
}
