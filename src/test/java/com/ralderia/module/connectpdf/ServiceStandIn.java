package com.ralderia.module.connectpdf;

/** A test class's service stand-in: started on 127.0.0.1 with server.url pointing at it, stopped after the class. */
public final class ServiceStandIn {
    private ServiceStandIn() {
    }

    public static ConnectedPdfServer start() {
        try {
            ConnectedPdfServer server = new ConnectedPdfServer();
            System.setProperty("server.url", server.url());
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The test classes after this one find no service at server.url. */
    public static void stop(ConnectedPdfServer server) {
        server.stop();
        System.clearProperty("server.url");
    }
}
