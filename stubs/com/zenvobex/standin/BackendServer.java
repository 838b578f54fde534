// Stand-in for the company's backend server: accounts, billing, driver photo, wait time and the dispatch socket.
package com.zenvobex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer extends WebSocketServer {
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Set<WebSocket> clients = new HashSet<>();
    private final Map<Long, JSONObject> operations = new HashMap<>();
    private final Map<Long, Double> tripKm = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<String[]> pending = new ArrayList<>(); // {action, message} not yet returned by awaitReceived
    private final CountDownLatch started = new CountDownLatch(1);
    private boolean authorisePayments, listening;
    private int nextAccount = 1;
    private long nextOpid = 1000;
    private HttpServer http;

    private BackendServer(int wsPort) { super(new InetSocketAddress(wsPort)); }

    public static BackendServer start(int httpPort, int wsPort) throws Exception {
        System.setProperty("java.awt.headless", "true");
        BackendServer s = new BackendServer(wsPort);
        s.http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.setReuseAddr(true);
        s.start();
        s.started.await(10, TimeUnit.SECONDS);
        if (!s.listening) {
            s.stop();
            throw new IOException("The dispatch socket could not listen on port " + wsPort);
        }
        return s;
    }

    @Override
    public void stop() {
        http.stop(0);
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void onStart() { listening = true; started.countDown(); }

    @Override
    public void onError(WebSocket c, Exception e) { e.printStackTrace(); if (c == null) started.countDown(); }

    public synchronized void setAuthorisePayments(boolean authorise) { authorisePayments = authorise; }

    public synchronized JSONObject account(String email) { return accounts.get(email); }

    public synchronized List<String> received() { return new ArrayList<>(received); }

    // The first message with this action not returned by an earlier call, or null after the timeout.
    public synchronized String awaitReceived(String action, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String[] p : pending)
                if (p[0].equals(action)) {
                    pending.remove(p);
                    return p[1];
                }
        } while (pause(end));
        return null;
    }

    public synchronized boolean awaitClient(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (clients.isEmpty() && pause(end)) ;
        return !clients.isEmpty();
    }

    // Sends to every connected app; a company/Operation also replaces the stored operation.
    public synchronized void send(String json) {
        try {
            JSONObject m = new JSONObject(json), op = m.optJSONObject("operation");
            if (m.optString("action").equals("company/Operation")) operations.put(op.getLong("id"), op);
        } catch (Exception e) {
            System.out.println("(" + e + ")");
        }
        System.out.println("app <- " + json);
        for (WebSocket c : clients) c.send(json);
    }

    private boolean pause(long end) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) return false;
        try {
            wait(left);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public synchronized void onOpen(WebSocket c, ClientHandshake h) {
        String token = query(URI.create(h.getResourceDescriptor()).getRawQuery()).get("token");
        if (!tokens.contains(token)) {
            System.out.println("socket refused: unknown token " + token);
            c.close(1008, "Unknown token");
            return;
        }
        clients.add(c);
        notifyAll();
    }

    @Override
    public synchronized void onClose(WebSocket c, int code, String reason, boolean remote) { clients.remove(c); }

    @Override
    public synchronized void onMessage(WebSocket c, String text) {
        System.out.println("app -> " + text);
        received.add(text);
        notifyAll();
        try {
            JSONObject m = new JSONObject(text), reply = null;
            String action = m.optString("action");
            pending.add(new String[]{action, text});
            long opid = m.optLong("opid");
            if (action.equals("passenger/NewTrip")) {
                opid = nextOpid++;
                JSONObject from = m.getJSONObject("placeFrom"), to = m.optJSONObject("placeTo");
                tripKm.put(opid, to == null ? 0 : meters(from.getDouble("lat"), from.getDouble("lng"),
                        to.getDouble("lat"), to.getDouble("lng")) / 1000);
                operations.put(opid, new JSONObject().put("id", opid).put("status", "PENDING").put("comments", "")
                        .put("created_at", Instant.now().toString()).put("estimated_time", "").put("phone_to_call", "")
                        .put("placeFrom", place(from)).put("placeTo", place(to)).put("driver", JSONObject.NULL));
                reply = operationMessage(opid);
            } else if (action.equals("passenger/OnBoard") && operations.containsKey(opid)) {
                operations.get(opid).put("status", "INTRANSACTION");
                reply = operationMessage(opid);
            } else if (action.equals("passenger/FinishTrip")) {
                Double km = tripKm.get(opid);
                double amount = Math.round((50 + 20 * (km == null ? 0 : km)) * 100) / 100.0;
                reply = new JSONObject().put("action", "company/FinishTrip").put("opid", opid).put("amount", amount);
            }
            if (reply != null) {
                System.out.println("app <- " + reply);
                c.send(reply.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONObject operationMessage(long opid) throws Exception {
        return new JSONObject().put("action", "company/Operation").put("operation", operations.get(opid));
    }

    private static JSONObject place(JSONObject p) throws Exception {
        return new JSONObject().put("street", p == null ? "" : p.optString("street") + " " + p.optString("number"))
                .put("appartment", "").put("floor", "")
                .put("lat", p == null ? 0 : p.getDouble("lat")).put("lng", p == null ? 0 : p.getDouble("lng"));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            synchronized (this) {
                answer(ex, uri.getPath(), new JSONObject(body.isEmpty() ? "{}" : body), query(uri.getRawQuery()));
            }
        } catch (Exception e) {
            reply(ex, 500, "{\"error\":" + JSONObject.quote(e.toString()) + "}");
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, String path, JSONObject in, Map<String, String> q) throws Exception {
        String email = in.optString("email"), password = in.optString("password");
        if (path.equals("/passenger/account")) {
            if (email.isEmpty() || password.isEmpty()) error(ex, 400, "E-mail and password are required");
            else if (accounts.containsKey(email)) error(ex, 409, "This e-mail is already registered");
            else {
                passwords.put(email, password);
                accounts.put(email, new JSONObject().put("id", nextAccount++).put("rtaxiId", in.optString("rtaxi"))
                        .put("country", "").put("adminCode", "").put("useAdminCode", false).put("hasMobilePayments", false)
                        .put("hasDestinationRequired", false).put("hadDriverNumber", false).put("isFareCalculatorActive", false));
                reply(ex, 200, new JSONObject());
            }
        } else if (path.equals("/passenger/login")) {
            if (!accounts.containsKey(email) || !password.equals(passwords.get(email))) error(ex, 401, "Wrong e-mail or password");
            else {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply(ex, 200, new JSONObject(accounts.get(email).toString()).put("token", token));
            }
        } else if (path.equals("/passenger/forgot")) {
            if (accounts.containsKey(email)) reply(ex, 200, new JSONObject());
            else error(ex, 404, "No account with this e-mail");
        } else if (path.equals("/payment/recurring")) {
            reply(ex, 200, authorisePayments ? new JSONObject().put("resultCode", "Authorised") : new JSONObject()
                    .put("resultCode", "Refused").put("refusalReason", "Payments are not authorised by the stand-in"));
        } else if (path.equals("/driver/photo")) {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[32 * 32];
            Arrays.fill(pixels, q.get("email").hashCode() & 0xFFFFFF);
            img.setRGB(0, 0, 32, 32, pixels, 0, 32);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            reply(ex, 200, png.toByteArray());
        } else if (path.equals("/waittime")) {
            double m = meters(Double.parseDouble(q.get("driverLat")), Double.parseDouble(q.get("driverLng")),
                    Double.parseDouble(q.get("tripLat")), Double.parseDouble(q.get("tripLng")));
            double s = m / (30000 / 3600.0); // 30 km/h in the city
            JSONObject element = new JSONObject()
                    .put("distance", new JSONObject().put("text", String.format(Locale.US, "%.1f km", m / 1000)).put("value", Math.round(m)))
                    .put("duration", new JSONObject().put("text", (long) Math.ceil(s / 60) + " min").put("value", Math.round(s)));
            reply(ex, 200, new JSONObject().put("rows", new JSONArray().put(new JSONObject().put("elements", new JSONArray().put(element)))));
        } else error(ex, 404, "Unknown path " + path);
    }

    private static void error(HttpExchange ex, int code, String message) throws Exception {
        reply(ex, code, new JSONObject().put("error", message));
    }

    // A JSON object, or a byte[] sent as PNG.
    private static void reply(HttpExchange ex, int code, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/png" : "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        return q;
    }

    // Great-circle (haversine) distance in metres.
    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8085, wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8086;
        BackendServer s = start(httpPort, wsPort);
        System.out.println("Backend stand-in on http://localhost:" + httpPort + " and ws://localhost:" + wsPort + "; type JSON lines for the app");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; )
            if (!line.trim().isEmpty()) s.send(line.trim());
    }
}
