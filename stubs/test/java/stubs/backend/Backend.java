package stubs.backend;

import java.io.IOException;

import stubs.StubServer;

/**
 * The app's back end stand-in: one StubServer on 127.0.0.1 with every routes class installed.
 * Point IMUserApplication's base URL at url().
 */
public class Backend {
    public final StubServer server;
    public final AccountRoutes accounts;
    public final CarRoutes cars;
    public final DestinationRoutes destinations;
    public final BannerRoutes banners;
    public final MessageRoutes messages;

    private Backend() throws IOException {
        server = new StubServer();
        accounts = AccountRoutes.install(server);
        cars = CarRoutes.install(server, accounts);
        destinations = DestinationRoutes.install(server);
        banners = BannerRoutes.install(server);
        messages = MessageRoutes.install(server);
    }

    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public String url() {
        return server.url();
    }

    public void stop() {
        server.stop();
    }
}
