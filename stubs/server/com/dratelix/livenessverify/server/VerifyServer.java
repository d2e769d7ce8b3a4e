/*
 * Stand-in for the verification server, which is the SDK maker's service and can't be had here.
 * JDK HttpServer on every local address; run it alone with
 *   java stubs/server/com/dratelix/livenessverify/server/VerifyServer.java PORT
 * or in-process with VerifyServer.start(port) (0 picks a free port).
 *   POST /zimId       issues a zim id (the app's backend asks for one in real use)
 *   POST /init        {"zimId"}: the client protocol for an issued id, else retCode Z1001
 *   POST /verify      {"zimId"}: Z5120 once per initialised id, else VerifyError|Z5121
 *   POST /log         takes the SDK's log lines
 *   GET  /model/NAME  a model file
 */
package com.dratelix.livenessverify.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerifyServer implements HttpHandler {
    private static final Pattern ZIM_ID = Pattern.compile("\"zimId\"\\s*:\\s*\"([^\"]*)\"");

    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final Set<String> initialised = ConcurrentHashMap.newKeySet();
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    public final StringBuffer logs = new StringBuffer();
    public HttpServer http;

    public static void main(String[] args) throws IOException {
        VerifyServer server = start(Integer.parseInt(args[0]));
        System.out.println("verify server stand-in on port " + server.http.getAddress().getPort());
    }

    public static VerifyServer start(int port) throws IOException {
        VerifyServer server = new VerifyServer();
        server.http = HttpServer.create(new InetSocketAddress(port), 0);
        server.http.createContext("/", server);
        server.http.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = ZIM_ID.matcher(body);
        String zimId = matcher.find() ? matcher.group(1) : "";
        int status = 200;
        String answer;
        if (path.equals("/zimId")) {
            String id = UUID.randomUUID().toString();
            issued.add(id);
            answer = "{\"zimId\":\"" + id + "\"}";
        } else if (path.equals("/init")) {
            if (issued.contains(zimId)) {
                initialised.add(zimId);
                answer = "{\"retCode\":\"OK\",\"flowCode\":\"faceVerify\",\"androidClientConfig\":{\"mouthLiveness\":true},"
                        + "\"retMessageSub\":{\"Z5120\":\"Verification passed\",\"VerifyError|Z5121\":\"Already verified\"}}";
            } else {
                answer = "{\"retCode\":\"Z1001\"}";
            }
        } else if (path.equals("/verify")) {
            boolean pass = initialised.contains(zimId) && verified.add(zimId);
            answer = "{\"retCode\":\"" + (pass ? "Z5120" : "VerifyError|Z5121") + "\",\"zimId\":\"" + zimId + "\"}";
        } else if (path.equals("/log")) {
            logs.append(body);
            answer = "{\"retCode\":\"OK\"}";
        } else if (path.startsWith("/model/")) {
            answer = "model " + path.substring(7);
        } else {
            status = 404;
            answer = "not found";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
