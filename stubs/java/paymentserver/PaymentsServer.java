/*
 * start() opens the web-socket listener on a free port and waits for its latch before opening
 * HTTP, so socket URLs in answers carry a live port. Each post body is read as JSON, and only its
 * string values reach the handlers; reject also gets the raw list. Handlers run under the server's
 * lock, as do the timer, the web-side methods and socket open and close. Unknown paths answer 404
 * and runtime exceptions 500, both with no body. Messages for a channel with no open socket wait
 * in pending and go out in order once a socket opens on it.
 */
package paymentserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.calrotia.demo.wallet.crypto.Base64;
import net.calrotia.demo.wallet.crypto.HMAC;
import net.calrotia.demo.wallet.crypto.MCodeGen;
import net.calrotia.demo.wallet.crypto.PKI;
import net.calrotia.demo.wallet.crypto.SHA;
import net.calrotia.demo.wallet.crypto.XOR;
import net.calrotia.demo.wallet.util.OTPUtils;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the payments server that the wallet app talks to over HTTP (JSON posts) and web
 * sockets. It listens on 127.0.0.1 only and keeps real state: each request gets its own event code,
 * the hmac that the recognizer reports with it, a hashed code and a socket channel per side.
 * Checkout finds a request by its code and hmac; confirm, cancel, dismiss and reject change its
 * state and tell the other side on its channel. Every value it answers is a string.
 *
 * The web side of a "web" payment, a registration and an authentication is another client of this
 * server: openWebPayment, openRegistration and openAuthentication open those requests. heard() gives
 * what the recognizer would report on hearing the catalyst code played last.
 *
 * Run on its own: java paymentserver.PaymentsServer [port]
 */
public class PaymentsServer {

    /** A request and the state of its sides. Fields holds what the app reads at checkout. */
    private static class Request {
        String type;
        String code;
        String hmac;
        String hashedCode;
        String channel;
        String status = "open";
        final Map<String, String> fields = new HashMap<>();
        /** payment and identity: the customer's channel; remittance: each customer's channel. */
        String otherChannel;
        final Map<String, String> customers = new LinkedHashMap<>();
        KeyPair keyPair;
        String sessionId;
        String username;
    }

    private static final String STATIC_CODE = "000004999";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String hmacKey = UUID.randomUUID().toString();
    private final long timeoutMillis;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private final Map<String, Request> byCode = new HashMap<>();
    private final Map<String, Request> byKey = new HashMap<>();
    /** The PIN hash (credential uuid) kept for each registered username. */
    private final Map<String, String> registered = new HashMap<>();
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();
    private final Map<String, List<String>> pending = new HashMap<>();

    private int opened;
    private Request lastPlayed;
    private HttpServer http;
    private Channels channels;

    /** @param timeoutMillis how long a played request waits for a checkout before "timeout" */
    public PaymentsServer(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public static void main(String[] args) throws Exception {
        PaymentsServer server = new PaymentsServer(60000);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Payments stand-in server on " + server.baseUrl());
    }

    /** Starts both listeners on 127.0.0.1; port 0 picks a free HTTP port. */
    public void start(int port) throws Exception {
        channels = new Channels();
        channels.start();
        channels.started.await();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() throws Exception {
        timer.shutdownNow();
        http.stop(0);
        channels.stop(1000);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** How many web sockets have opened since the start. */
    public synchronized int opened() {
        return opened;
    }

    /** How many web sockets are open now. */
    public synchronized int connected() {
        int open = 0;
        for (List<WebSocket> channel : sockets.values()) {
            open += channel.size();
        }
        return open;
    }

    /** Closes every web socket from the server's side, as a restart or a lost network does. */
    public void dropSockets() {
        for (WebSocket socket : channels.getConnections()) {
            socket.close();
        }
    }

    // ---- the web side and the recognizer

    /** Opens a payment as a web merchant; returns the code and hmac that its customer hears. */
    public synchronized String[] openWebPayment(String merchantName, String price) {
        Map<String, String> body = new HashMap<>();
        body.put("merchantId", UUID.randomUUID().toString());
        body.put("merchantName", merchantName);
        body.put("merchantType", "web");
        body.put("unit", "$");
        body.put("format", "%.2f");
        body.put("price", price);
        Request request = requestPayment(body);
        return new String[]{request.code, request.hmac};
    }

    public synchronized String[] openRegistration() {
        Request request = openCredential("registration");
        return new String[]{request.code, request.hmac};
    }

    public synchronized String[] openAuthentication() {
        Request request = openCredential("authentication");
        return new String[]{request.code, request.hmac};
    }

    /** The code and hmac of the request whose catalyst code was played last, or null. */
    public synchronized String[] heard() {
        return lastPlayed == null ? null : new String[]{lastPlayed.code, lastPlayed.hmac};
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> body = gson.fromJson(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() { }.getType());
        if (body == null) {
            body = new HashMap<>();
        }
        Map<String, String> answer;
        int code = 200;
        try {
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath(), body, exchange.getRequestHeaders().getFirst("Cookie"));
            }
            if (answer == null) {
                code = 404;
            }
        } catch (RuntimeException e) {
            answer = null;
            code = 500;
        }
        byte[] bytes = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> route(String path, Map<String, Object> in, String cookie) {
        Map<String, String> body = new HashMap<>();
        for (Map.Entry<String, Object> entry : in.entrySet()) {
            if (entry.getValue() instanceof String) {
                body.put(entry.getKey(), (String) entry.getValue());
            }
        }
        switch (path) {
            case "/request/payment": return requested(requestPayment(body), "merchantType");
            case "/request/remittance": return requested(requestRemittance(body), "transactionId");
            case "/request/identity": return requested(requestIdentity(body));
            case "/checkout": return checkout(body);
            case "/confirm/payment": return confirmPayment(body);
            case "/dismiss/payment": return dismiss("payment:" + body.get("merchantId"));
            case "/cancel/payment": return cancelPayment(body);
            case "/confirm/remittance": return confirmRemittance(body);
            case "/dismiss/remittance": return dismissRemittance(body);
            case "/cancel/remittance": return cancelRemittance(body);
            case "/reject/remittance": return rejectRemittance(body, in.get("list"));
            case "/confirm/identity": return confirmIdentity(body);
            case "/cancel/identity": return cancelIdentity(body);
            case "/dismiss/identity": return dismiss("identity:" + body.get("policeId"));
            case "/dismiss/registration":
            case "/dismiss/authentication": return dismiss("credential:" + body.get("uuid"));
            case "/confirm/registration": return confirmRegistration(body, cookie);
            case "/confirm/authentication": return confirmAuthentication(body, cookie);
            default: return null;
        }
    }

    private static Map<String, String> ok() {
        Map<String, String> answer = new HashMap<>();
        answer.put("result", "ok");
        return answer;
    }

    private static Map<String, String> fail(String message) {
        Map<String, String> answer = new HashMap<>();
        answer.put("result", "fail");
        answer.put("message", message);
        return answer;
    }

    private static Map<String, String> status(String status) {
        Map<String, String> answer = ok();
        answer.put("status", status);
        return answer;
    }

    // ---- requests

    private Request newRequest(String type, String key) {
        Request request = new Request();
        request.type = type;
        do {
            request.code = String.format("%09d", random.nextInt(1000000000));
        } while (request.code.equals(STATIC_CODE) || byCode.containsKey(request.code));
        request.hmac = HMAC.hmacSHA1(hmacKey, request.code);
        request.hashedCode = SHA.sha256(request.code + request.hmac);
        request.channel = UUID.randomUUID().toString();
        byCode.put(request.code, request);
        byKey.put(key, request);
        return request;
    }

    /** Answers a played request and starts the wait for its checkout. */
    private Map<String, String> requested(final Request request, String... echoed) {
        lastPlayed = request;
        Map<String, String> answer = ok();
        answer.put("hashedCode", request.hashedCode);
        answer.put("catalystCode", catalystCode(request.code));
        answer.put("webSocketURL", socketUrl(request.channel));
        for (String name : echoed) {
            answer.put(name, request.fields.get(name));
        }
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (PaymentsServer.this) {
                    if ("open".equals(request.status)) {
                        request.status = "timeout";
                        byCode.remove(request.code);
                        send(request.channel, "timeout");
                    }
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
        return answer;
    }

    /** Base64 of the big-endian float frequencies that play the code: one tone per digit. */
    private static String catalystCode(String code) {
        ByteBuffer buffer = ByteBuffer.allocate(code.length() * 4);
        for (int i = 0; i < code.length(); i++) {
            buffer.putFloat(16000f + 500f * i + 50f * (code.charAt(i) - '0'));
        }
        return Base64.encode(buffer.array());
    }

    private String socketUrl(String channel) {
        return "ws://127.0.0.1:" + channels.getPort() + "/" + channel;
    }

    private Request requestPayment(Map<String, String> body) {
        Request request = newRequest("payment", "payment:" + body.get("merchantId"));
        request.fields.putAll(body);
        request.fields.put("matchingCode", MCodeGen.getMatchingCode());
        return request;
    }

    private Request requestRemittance(Map<String, String> body) {
        String transactionId = UUID.randomUUID().toString();
        Request request = newRequest("remittance", "remittance:" + transactionId);
        request.fields.put("transactionId", transactionId);
        request.fields.put("requestName", body.get("username"));
        return request;
    }

    private Request requestIdentity(Map<String, String> body) {
        Request request = newRequest("identity", "identity:" + body.get("policeId"));
        request.fields.putAll(body);
        return request;
    }

    private Request openCredential(String type) {
        String uuid = UUID.randomUUID().toString();
        Request request = newRequest(type, "credential:" + uuid);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            request.keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        request.sessionId = UUID.randomUUID().toString();
        request.fields.put("uuid", uuid);
        request.fields.put("sessionId", request.sessionId);
        request.fields.put("securityCode", MCodeGen.getMatchingCode());
        byte[] challenge = new byte[20];
        random.nextBytes(challenge);
        request.fields.put("otpChallenge", SHA.sha1(challenge));
        return request;
    }

    // ---- checkout

    private Map<String, String> checkout(Map<String, String> body) {
        Request request = byCode.get(body.get("code"));
        if (request == null || !request.hmac.equals(body.get("hash"))) {
            return fail("Unknown code.");
        }
        if (!"open".equals(request.status) && !("remittance".equals(request.type) && "checked".equals(request.status))) {
            return fail("This request is closed.");
        }
        request.status = "checked";
        String channel = UUID.randomUUID().toString();
        Map<String, String> answer = ok();
        answer.put("type", request.type);
        answer.put("webSocketURL", socketUrl(channel));
        switch (request.type) {
            case "payment":
                request.otherChannel = channel;
                answer.putAll(request.fields);
                send(request.channel, "get");
                break;
            case "remittance":
                String customerId = UUID.randomUUID().toString();
                request.customers.put(customerId, channel);
                byKey.put("customer:" + customerId, request);
                answer.put("requestName", request.fields.get("requestName"));
                answer.put("transactionId", request.fields.get("transactionId"));
                answer.put("customerId", customerId);
                send(request.channel, "get:" + customerId + ":" + body.get("username"));
                break;
            case "identity":
                request.otherChannel = channel;
                answer.putAll(request.fields);
                send(request.channel, "get");
                break;
            default:
                request.otherChannel = channel;
                request.username = body.get("username");
                answer.putAll(request.fields);
                byte[] key = "registration".equals(request.type)
                        ? request.keyPair.getPublic().getEncoded() : request.keyPair.getPrivate().getEncoded();
                answer.put("secureKey", XOR.encrypt(Base64.encode(key), request.hmac));
                break;
        }
        return answer;
    }

    // ---- payment

    private Map<String, String> confirmPayment(Map<String, String> body) {
        Request request = byKey.get("payment:" + body.get("merchantId"));
        if (request == null || !"checked".equals(request.status)) {
            return fail("No payment to confirm.");
        }
        request.status = "complete";
        send(request.channel, "complete");
        return ok();
    }

    private Map<String, String> cancelPayment(Map<String, String> body) {
        Request request = byKey.get("payment:" + body.get("merchantId"));
        if (request == null || !request.hashedCode.equals(body.get("hashedCode"))) {
            return fail("No payment to cancel.");
        }
        return cancelRequest(request);
    }

    /** The answering side gives up; the requester hears "cancel". */
    private Map<String, String> dismiss(String key) {
        Request request = byKey.get(key);
        if (request == null) {
            return fail("Nothing to dismiss.");
        }
        request.status = "dismissed";
        send(request.channel, "cancel");
        return ok();
    }

    /** The requester cancels: too late once the other side completed it. */
    private Map<String, String> cancelRequest(Request request) {
        if ("complete".equals(request.status)) {
            return status("complete");
        }
        request.status = "cancel";
        byCode.remove(request.code);
        if (request.otherChannel != null) {
            send(request.otherChannel, "cancel");
        }
        return status("cancel");
    }

    // ---- remittance

    private Map<String, String> confirmRemittance(Map<String, String> body) {
        Request request = remittanceOf(body);
        if (request == null) {
            return fail("No remittance to confirm.");
        }
        send(request.channel, "complete:" + body.get("customerId") + ":" + body.get("price"));
        return ok();
    }

    private Map<String, String> dismissRemittance(Map<String, String> body) {
        Request request = remittanceOf(body);
        if (request == null) {
            return fail("No remittance to dismiss.");
        }
        request.customers.remove(body.get("customerId"));
        send(request.channel, "cancel:" + body.get("customerId"));
        return ok();
    }

    private Map<String, String> cancelRemittance(Map<String, String> body) {
        Request request = remittanceOf(body);
        if (request == null) {
            return fail("No customer to cancel.");
        }
        send(request.customers.remove(body.get("customerId")), "cancel");
        return ok();
    }

    private Request remittanceOf(Map<String, String> body) {
        Request request = byKey.get("remittance:" + body.get("transactionId"));
        return request != null && request.customers.containsKey(body.get("customerId")) ? request : null;
    }

    private Map<String, String> rejectRemittance(Map<String, String> body, Object list) {
        Request request = null;
        for (Request candidate : byKey.values()) {
            if ("remittance".equals(candidate.type) && candidate.hashedCode.equals(body.get("hashedCode"))) {
                request = candidate;
            }
        }
        if (request == null) {
            return fail("No remittance to close.");
        }
        request.status = "closed";
        byCode.remove(request.code);
        if (list instanceof List) {
            for (Object customerId : (List<?>) list) {
                String channel = request.customers.remove(String.valueOf(customerId));
                if (channel != null) {
                    send(channel, "close");
                }
            }
        }
        return ok();
    }

    // ---- identity

    private Map<String, String> confirmIdentity(Map<String, String> body) {
        Request request = byKey.get("identity:" + body.get("policeId"));
        if (request == null) {
            return fail("No identity request.");
        }
        if ("cancel".equals(request.status)) {
            return status("cancel");
        }
        request.status = "complete";
        send(request.channel, "complete:" + body.get("username"));
        return status("complete");
    }

    private Map<String, String> cancelIdentity(Map<String, String> body) {
        Request request = byKey.get("identity:" + body.get("policeId"));
        if (request == null || !request.hashedCode.equals(body.get("hashedCode"))) {
            return fail("No identity request to cancel.");
        }
        return cancelRequest(request);
    }

    // ---- registration and authentication

    /** The session named by uuid, when the code and the session cookie match it. */
    private Request session(Map<String, String> body, String cookie, String type) {
        Request request = byKey.get("credential:" + body.get("uuid"));
        if (request == null || !type.equals(request.type) || !"checked".equals(request.status)
                || !request.code.equals(body.get("code")) || cookie == null
                || !cookie.contains("JSESSIONID=" + request.sessionId)) {
            return null;
        }
        return request;
    }

    private Map<String, String> confirmRegistration(Map<String, String> body, String cookie) {
        Request request = session(body, cookie, "registration");
        if (request == null) {
            return fail("No such session.");
        }
        String uuid = XOR.decryptHexString(body.get("hash"), request.hmac);
        String decrypted;
        try {
            decrypted = PKI.decryptForMe(Base64.encode(request.keyPair.getPrivate().getEncoded()), body.get("cryptogram"));
        } catch (RuntimeException e) {
            decrypted = null;
        }
        if (!uuid.equals(decrypted)) {
            return fail("Registration failed.");
        }
        request.status = "complete";
        registered.put(request.username, uuid);
        Map<String, String> answer = ok();
        answer.put("username", request.username);
        answer.put("cardType", "Sound Card");
        answer.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return answer;
    }

    private Map<String, String> confirmAuthentication(Map<String, String> body, String cookie) {
        Request request = session(body, cookie, "authentication");
        if (request == null) {
            return fail("No such session.");
        }
        String username = XOR.decryptHexString(body.get("hash"), request.hmac);
        String uuid = registered.get(username);
        if (uuid == null) {
            return fail("Not registered.");
        }
        String otp = OTPUtils.getOTPResponse(uuid, request.fields.get("otpChallenge"), request.hmac);
        boolean valid;
        try {
            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initVerify(request.keyPair.getPublic());
            signature.update(otp.getBytes(StandardCharsets.UTF_8));
            valid = signature.verify(Base64.decode(body.get("cryptogram")));
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            return fail("Authentication failed.");
        }
        request.status = "complete";
        return ok();
    }

    // ---- web sockets: one channel per side, by path; messages wait until the side is connected

    private synchronized void send(String channel, String message) {
        List<WebSocket> open = sockets.get(channel);
        if (open == null || open.stream().noneMatch(WebSocket::isOpen)) {
            pending.computeIfAbsent(channel, k -> new ArrayList<>()).add(message);
            return;
        }
        for (WebSocket socket : open) {
            if (socket.isOpen()) {
                socket.send(message);
            }
        }
    }

    private class Channels extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Channels() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            String channel = handshake.getResourceDescriptor().substring(1);
            socket.setAttachment(channel);
            synchronized (PaymentsServer.this) {
                sockets.computeIfAbsent(channel, k -> new ArrayList<>()).add(socket);
                opened++;
                List<String> waiting = pending.remove(channel);
                if (waiting != null) {
                    for (String message : waiting) {
                        socket.send(message);
                    }
                }
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            synchronized (PaymentsServer.this) {
                List<WebSocket> open = sockets.get(socket.<String>getAttachment());
                if (open != null) {
                    open.remove(socket);
                }
            }
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
