/*
 * Hooks the pin tool handler into the reader. Loading the module sets up the handler and registers
 * it with the reader's tool manager. Unloading does nothing.
 */
package com.ralderia.module.jscore;

import android.content.Context;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.read.ReaderManager;

public class JSCoreModule implements AppModule
{
    AppContext appManager = AppContext.getInstance();
    ReaderManager reader = appManager.getReader();
    Context context = appManager.getContext();

    JSC_ToolHandler toolHandler = new JSC_ToolHandler();

    @Override
    public String getName()
    {
        return "JSCoreModule";
    }

    @Override
    public boolean loadModule()
    {
        toolHandler.init();
        reader.getToolManager().registerToolHandler(toolHandler);
        return true;
    }

    @Override
    public boolean unloadModule()
    {
        return true;
    }

}
