/*
 * Stand-in for the config server at https://service.example/cfg/ that ConfigActivity asks for a button
 * layout by confirmation code. It checks the form's key against sha1(number + salt), answers the config
 * of that number from configs/<number>.json with "answer" and "key_1" = sha1(key + salt) added, and for
 * an unknown number or a wrong key answers only a refusal. TLS on the given port (443 for the app) with
 * the self-signed certificate in service.p12; the test JVM's settings point service.example at it.
 * Started by the tests, or by hand (see README) with the folder of service.p12 and configs/ (default stubs).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {
    static final String SALT = "version_1"; // the app's salt
    static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpsServer start(int port, String dir) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/service.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/cfg/", exchange -> answer(exchange, Path.of(dir, "configs")));
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, Path configs) throws IOException {
        Map<String, String> form = form(exchange.getRequestBody());
        String number = form.getOrDefault("number", "");
        String key = form.getOrDefault("key", "");
        Path config = configs.resolve(number + ".json");
        String reply;
        if (number.matches("\\d+") && key.equals(sha1(number + SALT)) && Files.exists(config)) {
            String json = Files.readString(config).trim();
            reply = json.substring(0, json.lastIndexOf('}'))
                    + ",\"answer\":\"конфигурация получена\",\"key_1\":\"" + sha1(key + SALT) + "\"}";
        } else {
            reply = "{\"answer\":\"неверный код\",\"key_1\":\"\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    static String sha1(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        start(443, args.length > 0 ? args[0] : "stubs");
    }
}
