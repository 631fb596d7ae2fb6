/*
 * Stand-in for the door or gate controller that a configured button POSTs DIR and CARD to. It demands
 * Basic auth (401 with WWW-Authenticate: Basic) with the login and password it was started with, reads
 * DIR and CARD from the form, prints what it opened for which card and answers 200. Plain HTTP on
 * 127.0.0.1 at the port it is started with (0: any free one); stubs/configs points at 8089.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DoorController {
    public final HttpServer server;
    public final List<String> opened = new CopyOnWriteArrayList<>();
    final String authorization;

    public DoorController(int port, String login, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::open);
        server.start();
    }

    void open(HttpExchange exchange) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"door\"");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAUTHORIZED, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = ConfigServer.form(exchange.getRequestBody());
        String done = "DIR=" + form.get("DIR") + " CARD=" + form.get("CARD");
        System.out.println("opened " + done);
        opened.add(done);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new DoorController(Integer.parseInt(args[0]), args[1], args[2]);
    }
}
