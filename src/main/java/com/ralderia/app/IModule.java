package com.ralderia.app;

/** The same module contract under the name some providers implement. */
public interface IModule extends AppModule {
}
