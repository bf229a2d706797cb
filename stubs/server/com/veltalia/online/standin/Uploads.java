package com.veltalia.online.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the picture services around the app (stubs/server): the upload-token service
 * (`GET /jsp/controller.jsp?action=getToken` on every token host), the Qiniu form upload (`POST /` on the zone's
 * upload hosts, as the Qiniu Android SDK sends it) with its zone query (`GET /v2/query` on uc.qbox.me), and
 * the image hosts, which serve the uploaded and seed files by their path.
 */
final class Uploads {
    private static final Base64.Encoder URL_SAFE = Base64.getUrlEncoder();

    private final State state;

    Uploads(State state) {
        this.state = state;
    }

    /** An upload token in Qiniu's shape (access key : signature : URL-safe base64 of the put policy), good for an hour. */
    MockResponse token(RecordedRequest r) {
        Map<String, Object> reply = new LinkedHashMap<>();
        if (!r.getRequestUrl().encodedPath().equals("/jsp/controller.jsp") || !"getToken".equals(Forms.query(r, "action"))) {
            reply.put("token", "");
            reply.put("state", "FAIL");
            return Forms.json(reply);
        }
        String policy = "{\"scope\":\"standin\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        String token = "standin:" + URL_SAFE.encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8))
                + ":" + URL_SAFE.encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        state.uploadTokens.add(token);
        reply.put("token", token);
        reply.put("state", "SUCCESS");
        return Forms.json(reply);
    }

    /** Qiniu form upload: checks the token and crc32, stores the file under its key, answers {key, hash}. */
    MockResponse upload(RecordedRequest r) {
        String type = r.getHeader("Content-Type");
        if (!"POST".equals(r.getMethod()) || !r.getRequestUrl().encodedPath().equals("/") || type == null
                || !type.startsWith("multipart/form-data")) {
            return error(404, "not served by the stand-in");
        }
        Map<String, byte[]> parts = Forms.parts(r.getBody().readByteArray(), type);
        String token = text(parts.get("token"));
        if (!state.uploadTokens.contains(token) || expired(token)) {
            return error(401, "bad token");
        }
        byte[] file = parts.get("file");
        if (file == null) {
            return error(400, "file is empty");
        }
        CRC32 crc = new CRC32();
        crc.update(file);
        if (parts.containsKey("crc32") && !text(parts.get("crc32")).equals(String.valueOf(crc.getValue()))) {
            return error(406, "crc32 not match");
        }
        String hash = etag(file);
        String key = parts.containsKey("key") ? text(parts.get("key")) : hash;
        state.uploads.put(State.key(key), file);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("key", key);
        reply.put("hash", hash);
        return Forms.json(reply).setHeader("X-Reqid", UUID.randomUUID().toString());
    }

    /** Qiniu's zone query (`GET /v2/query?ak=&bucket=` on uc.qbox.me, asked by AutoZone before it uploads): the upload
     * hosts of a bucket an issued token names, as {ttl, up: {acc, src, old_acc, old_src: {main, backup}}}. */
    MockResponse zone(RecordedRequest r) {
        String ak = Forms.query(r, "ak"), bucket = Forms.query(r, "bucket");
        boolean issued = false;
        for (String token : state.uploadTokens) {
            String policy = new String(Base64.getUrlDecoder().decode(token.split(":")[2]), StandardCharsets.UTF_8);
            issued |= token.startsWith(ak + ":") && policy.contains("\"scope\":\"" + bucket + "\"");
        }
        if (!r.getRequestUrl().encodedPath().equals("/v2/query") || !issued) {
            return error(404, "no such bucket");
        }
        List<String> hosts = StandInServer.UPLOAD_HOSTS;
        Map<String, Object> up = new LinkedHashMap<>();
        int[][] groups = {{0, 3}, {3, 6}, {6, 7}, {7, 8}};
        String[] names = {"acc", "src", "old_acc", "old_src"};
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("main", hosts.subList(groups[i][0], groups[i][0] + 1));
            group.put("backup", hosts.subList(groups[i][0] + 1, groups[i][1]));
            up.put(names[i], group);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ttl", 86400);
        reply.put("up", up);
        return Forms.json(reply);
    }

    /** An uploaded or seed file by its path (leading slashes and a Qiniu image-view query ignored). */
    MockResponse image(RecordedRequest r) {
        byte[] file = state.uploads.get(State.key(r.getRequestUrl().encodedPath()));
        if (file == null) {
            return new MockResponse().setResponseCode(404);
        }
        boolean png = file.length > 3 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G';
        return new MockResponse().setHeader("Content-Type", png ? "image/png" : "image/jpeg")
                .setBody(new Buffer().write(file));
    }

    private static boolean expired(String token) {
        String policy = new String(Base64.getUrlDecoder().decode(token.split(":")[2]), StandardCharsets.UTF_8);
        long deadline = Long.parseLong(policy.replaceFirst(".*\"deadline\":(\\d+).*", "$1"));
        return deadline < System.currentTimeMillis() / 1000;
    }

    /** Qiniu's etag of a file under 4 MiB: 0x16 then the SHA-1 of the content, URL-safe base64. */
    private static String etag(byte[] file) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(file);
            byte[] tagged = new byte[sha1.length + 1];
            tagged[0] = 0x16;
            System.arraycopy(sha1, 0, tagged, 1, sha1.length);
            return URL_SAFE.encodeToString(tagged);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8);
    }

    private static MockResponse error(int code, String message) {
        return Forms.json(java.util.Collections.singletonMap("error", message)).setResponseCode(code)
                .setHeader("X-Reqid", UUID.randomUUID().toString());
    }
}
