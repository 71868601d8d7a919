/*
 * Stand-in for the game's server: a small working replacement on the JDK's HTTP server, bound to
 * 127.0.0.1. The app's paths take form POSTs (url-encoded, or multipart with a file part
 * "avatar") with the parameter "json" and answer {succeed, error_code, error_desc, ...};
 * GET /sns/oauth2/access_token stands in for WeChat's sign-in service and GET /files/... serves
 * pictures, voices, pages and the new version's package. Rules and state are in Store, seed data
 * in seed.json. Run alone: java com.stub.server.GameServer [port] (default 8765).
 */
package com.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class GameServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;

    private GameServer(int port) throws IOException {
        store = new Store(Json.object(readSeed()));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "game-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    /** Starts a server on the port (0: any free port) with fresh state from the seed. */
    public static GameServer start(int port) {
        try {
            return new GameServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("game server could not start on port " + port + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return store.baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The verification code last sent to a phone for a type (the log line shows it too). */
    public String verifyCode(String phone, long type) {
        synchronized (store) {
            return store.verifyCodeOf(phone, type);
        }
    }

    /** The feedback texts a user sent, oldest first. */
    public java.util.List<String> feedback(int uid) {
        synchronized (store) {
            return store.feedbackOf(uid);
        }
    }

    /** The shares a phone's user reported ("channel:result:id", "channel:achievement:id", "channel:invite"). */
    public java.util.List<String> shares(String phone) {
        synchronized (store) {
            return store.sharesOf(phone);
        }
    }

    public static void main(String[] args) {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("[server] game server stand-in on " + server.baseUrl());
        Object forever = new Object();
        synchronized (forever) {
            while (true) {
                try {
                    forever.wait();
                } catch (InterruptedException e) {
                    server.stop();
                    return;
                }
            }
        }
    }

    private static String readSeed() throws IOException {
        InputStream in = GameServer.class.getResourceAsStream("seed.json");
        if (in != null) {
            try {
                return new String(readAll(in), Media.UTF8);
            } finally {
                in.close();
            }
        }
        File file = new File("stubs/com/stub/server/seed.json");
        if (!file.isFile()) throw new IOException("seed.json is neither on the class path nor at " + file.getAbsolutePath());
        return new String(Files.readAllBytes(file.toPath()), Media.UTF8);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (store) {
                    data = store.files.get(path.substring("/files/".length()));
                }
                if (data == null) reply(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(Media.UTF8));
                else reply(ex, 200, contentType(path), data);
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            decodeForm(ex.getRequestURI().getRawQuery(), params);
            Map<String, Store.Upload> uploads = new HashMap<String, Store.Upload>();
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                Multipart.parse(body, type, params, uploads);
            } else {
                decodeForm(new String(body, Media.UTF8), params);
            }
            Map<String, Object> answer;
            synchronized (store) {
                // WeChat's real token exchange runs on its own HTTPS host, but this stub answers
                // it on the game server's own loopback port, next to the game's paths.
                if (path.equals("/sns/oauth2/access_token")) answer = store.accessToken(params);
                else answer = store.handle(path, Json.object(params.get("json")), uploads);
            }
            if (answer == null) {
                reply(ex, 404, "application/json; charset=utf-8",
                        Json.write(Store.fail(1, "no such path: " + path)).getBytes(Media.UTF8));
                return;
            }
            System.out.println("[server] " + ex.getRequestMethod() + " " + path + " -> " + statusOf(answer));
            reply(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(Media.UTF8));
        } catch (RuntimeException e) {
            System.out.println("[server] " + ex.getRequestURI() + " failed: " + e);
            reply(ex, 400, "application/json; charset=utf-8",
                    Json.write(Store.fail(1, "bad request: " + e.getMessage())).getBytes(Media.UTF8));
        }
    }

    private static String statusOf(Map<String, Object> answer) {
        if (!answer.containsKey("succeed")) return answer.containsKey("errcode") ? "errcode=" + answer.get("errcode") : "token issued";
        return "succeed=" + answer.get("succeed") + (Json.num(answer, "succeed") == 1 ? "" : " " + answer.get("error_desc"));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".wav")) return "audio/wav";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
