package stubs;

import io.javalin.Javalin;

/**
 * Stand-in: starts every stand-in server of stubs/ on one fixed local port (28080): the CodeBook site
 * (CodeBookSite), the DiskMirror server (DiskMirrorServer), the shop (Shop), the pay server (PayServer)
 * and the model chat server (ModelServer).
 */
public final class StandIns {
    public static final int PORT = 28080;
    public static final String URL = "http://127.0.0.1:" + PORT;
    private static Javalin app;

    private StandIns() {
    }

    public static synchronized void ensureStarted() {
        if (app != null) return;
        app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.http.defaultContentType = "text/plain; charset=UTF-8";
        });
        CodeBookSite.register(app);
        DiskMirrorServer.register(app);
        Shop.register(app);
        PayServer.register(app);
        ModelServer.register(app);
        app.start("127.0.0.1", PORT);
    }

    public static void main(String[] args) {
        ensureStarted();
        System.out.println("Stand-ins listening on " + URL);
    }
}
