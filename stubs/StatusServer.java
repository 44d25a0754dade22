/*
 * Stand-in for the bus status server, which can't be had here. It answers GET .../status.xml
 * with the status file named on the command line, read afresh at each request, so a run can
 * move the buses by editing the file.
 *
 *   java stubs/StatusServer.java PORT FILE
 *
 * Point the app at it with -Dstraeto.url=http://127.0.0.1:PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StatusServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("/status.xml") ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        System.out.println("Status server on http://127.0.0.1:" + port + " serving " + file);
    }
}
