package smsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMS API server (sms_api.php), which sends texts on to phones and is not rebuilt
 * here. It listens on 127.0.0.1, checks each form post as the app sends it, records and prints each
 * message it accepts and answers 200; a post with another tag or a missing field gets 400.
 * Run alone: java -cp target/classes smsapi.SmsApiServer PORT
 */
public class SmsApiServer {

    private final HttpServer server;
    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();

    private SmsApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sms_api.php", this::handle);
        server.start();
    }

    public static SmsApiServer start(int port) throws IOException {
        return new SmsApiServer(port);
    }

    /** The accepted posts, oldest first, each as its form fields. */
    public List<Map<String, String>> messages() {
        return messages;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        String text = form.get("text");
        boolean valid = "POST".equals(exchange.getRequestMethod())
                && "send_message".equals(form.get("tag"))
                && form.getOrDefault("prefix", "").matches("[0-9]{4}")
                && form.getOrDefault("postfix", "").matches("[0-9]{7}")
                && text != null && !text.isEmpty();
        if (valid) {
            messages.add(form);
            System.out.println("SMS to " + form.get("prefix") + form.get("postfix") + " from "
                    + form.get("sender") + " (" + form.get("sender_phone") + "): " + text);
        }
        byte[] answer = (valid ? "OK" : "Bad request").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(valid ? 200 : 400, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("SMS API stand-in on http://127.0.0.1:" + port + "/sms_api.php");
    }
}
