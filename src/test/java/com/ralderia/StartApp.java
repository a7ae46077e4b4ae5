package com.ralderia;

import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of README: Robolectric is the program's host here, so the start is a JUnit class that
 * surefire's default patterns skip. It starts the Application and prints the modules it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppContext app = AppContext.getInstance();
        System.out.println("Application started: " + app.getContext().getPackageName());
        System.out.println("Modules loaded: " + app.getModules().size());
        for (AppModule module : app.getModules()) {
            System.out.println("  " + module.getName());
        }
    }
}
