package is.seldavel.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A status server on this machine for the tests: StraetoAPI reads its address once, so every test
 * in this JVM uses the same port, served or not.
 */
public final class TestServer {

    private static HttpServer server;
    public static volatile String status;
    public static volatile int code = 200;
    public static final AtomicInteger requests = new AtomicInteger();

    public static int port() {
        String url = System.getProperty("straeto.url");
        if (url == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                url = "http://127.0.0.1:" + socket.getLocalPort() + "/bus";
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("straeto.url", url);
        }
        return Integer.parseInt(url.replaceAll(".*:(\\d+).*", "$1"));
    }

    /** Serves the given status document, or the HTTP code set in {@link #code}. */
    public static synchronized void serve(String xml) throws IOException {
        status = xml;
        code = 200;
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/bus/status.xml", exchange -> {
            requests.incrementAndGet();
            byte[] body = status.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200)
                    out.write(body);
            }
        });
        server.start();
    }

    /** Nothing answers on the port. */
    public static synchronized void stop() {
        port();
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String bus(String route, double lat, double lon, int code, Integer stop, Integer next) {
        return "<bus route=\"" + route + "\" time=\"261217120000\" lat=\"" + lat + "\" lon=\"" + lon
                + "\" head=\"0\" fix=\"1\" code=\"" + code + "\""
                + (stop == null ? "" : " stop=\"" + stop + "\" next=\"" + next + "\"") + "/>";
    }

    public static String document(String... busses) {
        return "<status version=\"1\" timestamp=\"261217120000\">" + String.join("", busses) + "</status>";
    }

    /** Waits until the server has answered the given number of requests. */
    public static void awaitRequests(int count, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; requests.get() < count; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(requests.get() + " requests, not " + count);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The splash loads on its own thread; waits for the activity that it starts. */
    public static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null)
                return intent;
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    private TestServer() {}
}
