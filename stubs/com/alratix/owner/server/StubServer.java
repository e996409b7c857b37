// Stand-in for the app's server, not the real one: a small HTTP server on the JDK's
// com.sun.net.httpserver that answers what the owner app asks of its server, from data.json.
// Run alone:   java -cp <classes>:stubs com.alratix.owner.server.StubServer [port]   (0 = any)
// In a test:   StubServer s = StubServer.start(0); s.origin(); ... s.stop();
// The app finds it through -Dk1.apiOrigin=<origin> (BuildConfig.API_ORIGIN).
package com.alratix.owner.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    /** A route's code; it must answer through the Call. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    /** method "*" matches any method; a "*" path segment matches any one segment. */
    private record Route(String method, String[] pattern, Handler handler) {}

    public final Data data;
    public final Sessions sessions;
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService workers;

    private StubServer(int port, Data data) throws IOException {
        this.data = data;
        this.sessions = new Sessions(data);
        BusinessPages.register(this);
        AccountRoutes.register(this);
        LocalApiRoutes.register(this);
        MessageRoutes.register(this);
        MenuRoutes.register(this);
        WarehouseRoutes.register(this);
        RecoveryRoutes.register(this);
        WebPageRoutes.register(this);
        InstallerRoutes.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "k1-stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(workers);
        http.createContext("/", exchange -> dispatch(new Call(exchange, this)));
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free one) with the bundled data. */
    public static StubServer start(int port) throws IOException { return new StubServer(port, Data.load()); }

    public static StubServer start(int port, Data data) throws IOException { return new StubServer(port, data); }

    /** The origin the app should use, e.g. http://127.0.0.1:41234. */
    public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    /** Adds a route; earlier routes win, so register specific paths before wide patterns. */
    public synchronized void route(String method, String path, Handler handler) {
        routes.add(new Route(method.toUpperCase(), path.replaceAll("^/+|/+$", "").split("/"), handler));
    }

    private void dispatch(Call call) {
        try {
            Route found = null;
            boolean pathKnown = false;
            synchronized (this) {
                for (Route route : routes) {
                    if (!matches(route.pattern, call.segments)) continue;
                    pathKnown = true;
                    if (route.method.equals("*") || route.method.equals(call.method)) { found = route; break; }
                }
            }
            if (Boolean.getBoolean("k1.stubLog")) System.err.println(call.method + " " + call.exchange.getRequestURI());
            if (found != null) found.handler.handle(call);
            else call.error(pathKnown ? 405 : 404, pathKnown ? "method not allowed" : "no such route: " + call.path);
        } catch (IllegalArgumentException bad) {
            if (!call.answered()) try { call.error(400, bad.getMessage()); } catch (IOException ignored) { }
        } catch (Throwable failure) {
            failure.printStackTrace();
            if (!call.answered()) try { call.error(500, "stand-in server error: " + failure); } catch (IOException ignored) { }
        } finally {
            call.exchange.close();
        }
    }

    private static boolean matches(String[] pattern, String[] segments) {
        if (pattern.length != segments.length) return false;
        for (int i = 0; i < pattern.length; i++)
            if (!pattern[i].equals("*") && !pattern[i].equals(segments[i])) return false;
        return true;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("K1 stand-in server (not the real server) listening at " + server.origin());
        System.out.println("Start the app with -Dk1.apiOrigin=" + server.origin()
                + "   organization " + server.data.orgCode);
    }
}
