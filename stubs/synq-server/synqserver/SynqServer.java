// Stand-in for the SYNQ platform's API server and for the storage service that its upload forms
// point at, neither of which can be reached here. It answers the endpoints that the app calls, from
// state kept in memory, on 127.0.0.1 at a port chosen at start. The moments that exist are read
// from a JSON file; see moments.json beside this file.
package synqserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles every request in the synchronized handle method, one at a time, from maps kept only in
 * memory, so sessions, clips, connections and uploaded files are lost when the process ends.
 * Requests to the upload path go to receiveUpload, which plays the storage service. Every other
 * path is an API endpoint for answer: parameters come from the query string and, for POST, from
 * the form body, which overrides it. An ApiError becomes a 400 JSON error, and a JSONException or
 * RuntimeException becomes a 500. A client must call sessions__create_installation first, because
 * every other endpoint needs the p_session it returns.
 */
public class SynqServer {

    private static final String UPLOAD_PATH = "upload";

    private final HttpServer server;
    private final Map<String, JSONObject> moments = new LinkedHashMap<>();
    private final Map<String, Agent> agentsByDevice = new HashMap<>();
    private final Map<String, Agent> agentsBySession = new HashMap<>();
    private final Map<String, byte[]> storedFiles = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[20];

    static class Agent {
        final String id;
        String emailAddress;
        final Map<String, JSONObject> clips = new LinkedHashMap<>();
        final Set<String> moments = new LinkedHashSet<>();
        final List<String[]> connections = new ArrayList<>();

        Agent(String id) {
            this.id = id;
        }
    }

    static class ApiError extends Exception {
        final String code;
        final String name;

        ApiError(String code, String name, String message) {
            super(message);
            this.code = code;
            this.name = name;
        }
    }

    public SynqServer(String momentsFile, int port) throws IOException, JSONException {
        JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(momentsFile)), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            JSONObject moment = list.getJSONObject(i);
            moments.put(moment.getString("moment"), moment);
        }
        random.nextBytes(signingKey);
        // A request whose body stops coming, as from a client whose upload broke off, is closed
        // after a few seconds, as a real server would, so that it holds no other request up.
        System.setProperty("sun.net.httpserver.maxReqTime", "5");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The bytes of the file uploaded under key, or null. */
    public synchronized byte[] getStoredFile(String key) {
        return storedFiles.get(key);
    }

    /** The email address that the agent of a session has set, or null. */
    public synchronized String getEmailAddress(String session) {
        return agentsBySession.get(session).emailAddress;
    }

    public static void main(String[] args) throws Exception {
        String momentsFile = args.length > 0 ? args[0] : "stubs/synq-server/moments.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        SynqServer server = new SynqServer(momentsFile, port);
        System.out.println("SYNQ stand-in server at " + server.getBaseUrl());
        Thread.currentThread().join();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String endpoint = exchange.getRequestURI().getPath().substring(1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (endpoint.equals(UPLOAD_PATH)) {
                receiveUpload(exchange, body);
                return;
            }
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            try {
                send(exchange, 200, answer(endpoint, params).toString());
            } catch (ApiError e) {
                JSONObject error = new JSONObject()
                        .put("Code", e.code)
                        .put("Name", e.name)
                        .put("Summary", e.getMessage())
                        .put("Message", e.getMessage() + " (" + endpoint + ")");
                send(exchange, 400, error.toString());
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private JSONArray answer(String endpoint, Map<String, String> params) throws ApiError, JSONException {
        if (endpoint.equals("sessions__create_installation")) {
            String deviceID = required(params, "p_device_id");
            required(params, "p_application");
            Agent agent = agentsByDevice.get(deviceID);
            if (agent == null) {
                agent = new Agent(newID());
                agentsByDevice.put(deviceID, agent);
            }
            String session = newID();
            agentsBySession.put(session, agent);
            return new JSONArray().put(new JSONObject().put("session", session));
        }
        Agent agent = agentsBySession.get(params.get("p_session"));
        if (agent == null) {
            throw new ApiError("00001", "session_invalid", "The session does not exist");
        }
        JSONArray reply = new JSONArray();
        switch (endpoint) {
            case "agents__set_email_address":
                agent.emailAddress = required(params, "p_email_address");
                reply.put(new JSONObject().put("agent", agent.id).put("email_address", agent.emailAddress));
                break;
            case "clips__mine":
                for (JSONObject clip : agent.clips.values()) {
                    reply.put(clip);
                }
                break;
            case "clips__create": {
                String location = params.get("p_location");
                JSONObject clip = new JSONObject()
                        .put("clip", newID())
                        .put("file_id", required(params, "p_file_id"))
                        .put("beginning", required(params, "p_beginning"))
                        .put("duration", Double.parseDouble(required(params, "p_duration")))
                        .put("location", location == null || location.isEmpty() ? JSONObject.NULL : location);
                agent.clips.put(clip.getString("clip"), clip);
                reply.put(clip);
                break;
            }
            case "clips__upload_file": {
                String key = clipOf(agent, params).getString("clip");
                if (storedFiles.containsKey(key)) {
                    throw new ApiError("02000", "file_already_uploaded", "The clip's file is already uploaded");
                }
                // The policy holds only the key, unlike an S3 POST policy, which must carry an
                // expiration and a list of conditions.
                String policy = Base64.getEncoder().encodeToString(
                        new JSONObject().put("key", key).toString().getBytes(StandardCharsets.UTF_8));
                reply.put(new JSONObject()
                        .put("action", getBaseUrl() + UPLOAD_PATH)
                        .put("aws_access_key_id", "synq-stand-in")
                        .put("content_type", "video/mp4")
                        .put("policy", policy)
                        .put("signature", sign(policy))
                        .put("acl", "private")
                        .put("key", key));
                break;
            }
            case "connections__create": {
                String clipID = clipOf(agent, params).getString("clip");
                String momentID = momentOf(params).getString("moment");
                if (!isConnected(agent, clipID, momentID)) {
                    agent.connections.add(new String[]{clipID, momentID});
                }
                reply.put(new JSONObject().put("clip", clipID).put("moment", momentID));
                break;
            }
            case "connections__mine":
                for (String[] connection : agent.connections) {
                    JSONObject moment = moments.get(connection[1]);
                    reply.put(new JSONObject()
                            .put("clip", connection[0])
                            .put("moment", connection[1])
                            .put("moment_name", moment.opt("name"))
                            .put("moment_beginning", moment.opt("beginning"))
                            .put("moment_duration", moment.opt("duration"))
                            .put("moment_location_center", moment.opt("location_center"))
                            .put("moment_location_name", moment.opt("location_name"))
                            .put("moment_description", moment.opt("description")));
                }
                break;
            case "moments__acquire": {
                JSONObject moment = momentOf(params);
                agent.moments.add(moment.getString("moment"));
                reply.put(moment);
                break;
            }
            case "moments__mine":
                for (String momentID : agent.moments) {
                    reply.put(moments.get(momentID));
                }
                break;
            case "moments__suggestions":
                for (JSONObject moment : moments.values()) {
                    if (!agent.moments.contains(moment.getString("moment"))) {
                        reply.put(moment);
                    }
                }
                break;
            default:
                throw new ApiError("00002", "endpoint_unknown", "No such endpoint");
        }
        return reply;
    }

    /** The storage service's side: a multipart form whose signed policy names the key. */
    private void receiveUpload(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> fields = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        String policy = text(fields.get("Policy"));
        String key = text(fields.get("key"));
        String policyKey;
        try {
            policyKey = new JSONObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getString("key");
        } catch (JSONException | IllegalArgumentException e) {
            policyKey = null;
        }
        // Only the HMAC-SHA1 signature of the policy, the key named in it and the presence of a
        // file are checked. S3 would also check the expiration, the conditions and the access key
        // ID, none of which this form checks.
        if (!sign(policy).equals(text(fields.get("Signature"))) || !key.equals(policyKey) || fields.get("file") == null) {
            // A refused upload gets a one-line text body, where S3 answers 403 with an XML error
            // document.
            send(exchange, 403, "AccessDenied: the form's policy, signature, key or file is wrong");
            return;
        }
        storedFiles.put(key, fields.get("file"));
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private JSONObject clipOf(Agent agent, Map<String, String> params) throws ApiError {
        JSONObject clip = agent.clips.get(params.get("p_clip"));
        if (clip == null) {
            throw new ApiError("02001", "clip_unknown", "The clip does not exist");
        }
        return clip;
    }

    private JSONObject momentOf(Map<String, String> params) throws ApiError {
        JSONObject moment = moments.get(params.get("p_moment"));
        if (moment == null) {
            throw new ApiError("01013", "moment_unknown", "The moment does not exist");
        }
        return moment;
    }

    private static boolean isConnected(Agent agent, String clipID, String momentID) {
        for (String[] connection : agent.connections) {
            if (connection[0].equals(clipID) && connection[1].equals(momentID)) {
                return true;
            }
        }
        return false;
    }

    private static String required(Map<String, String> params, String name) throws ApiError {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiError("00003", "parameter_missing", "The parameter " + name + " is missing");
        }
        return value;
    }

    private String newID() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The parts of a multipart/form-data body, by their names. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int contentStart = indexOf(body, headerEnd, partStart) + headerEnd.length;
            String headers = new String(body, partStart, contentStart - partStart, StandardCharsets.ISO_8859_1);
            int nameStart = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
            byte[] content = new byte[next - 2 - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
