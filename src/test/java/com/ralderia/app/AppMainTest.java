package com.ralderia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        assertEquals(Arrays.asList("UndoRedo", "KeyBoardForOtherPage", "CreatePDFModule", "ShareReviewModule", "PwdModule", "DigitalSignature",
                "RmsModule", "ConnectPdfModule", "local", "recent", "migu", "adfoxit"), names(appContext).subList(0, 12));
        for (AppModule module : appContext.getModules()) {
            assertSame(module, appContext.getModule(module.getName()));
            assertSame(module, appContext.getModuleByName(module.getName()));
        }
    }

    private static List<String> names(AppContext appContext) {
        List<String> names = new ArrayList<>();
        for (AppModule module : appContext.getModules()) {
            names.add(module.getName());
        }
        return names;
    }
}
