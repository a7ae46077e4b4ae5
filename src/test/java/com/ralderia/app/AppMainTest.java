package com.ralderia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {
    @Test
    public void applicationStartsAppContextAndLoadsModules() {
        AppMain app = (AppMain) RuntimeEnvironment.getApplication();
        assertSame(app, AppMain.instance);
        AppContext appContext = AppContext.getInstance();
        assertNotNull(appContext);
        assertSame(app, appContext.getContext());
        for (AppModule module : appContext.getModules()) {
            assertSame(module, appContext.getModule(module.getName()));
        }
    }
}
