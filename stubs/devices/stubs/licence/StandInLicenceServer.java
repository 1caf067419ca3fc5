/*
 * Stand-in licence server (tests and the launcher only): the HTTP server that the licence and cert
 * library downloads go to instead of the addresses in LicenseConfig (the app reads the address from
 * the system property "licence.server"). It always refuses: every request gets 403 Forbidden and
 * no file. start(port) serves on 127.0.0.1 (port 0 picks a free one) and sets the property.
 */
package stubs.licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class StandInLicenceServer {
    public final HttpServer server;

    private StandInLicenceServer(HttpServer server) {
        this.server = server;
    }

    public static StandInLicenceServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("licence.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return new StandInLicenceServer(server);
    }

    public void stop() {
        server.stop(0);
    }
}
