package com.veltalia.online.standin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Request and reply helpers of the stand-in server (stubs/server): the fields of an urlencoded or multipart body,
 * the parts of a multipart body as bytes, and JSON replies.
 */
final class Forms {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Forms() {
    }

    /** Text fields of an application/x-www-form-urlencoded or multipart/* body (first value of a repeated name). */
    static Map<String, String> fields(RecordedRequest request) {
        Map<String, String> fields = new LinkedHashMap<>();
        String type = request.getHeader("Content-Type");
        byte[] body = request.getBody().readByteArray();
        if (type != null && type.startsWith("multipart/")) {
            for (Map.Entry<String, byte[]> part : parts(body, type).entrySet()) {
                fields.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!fields.containsKey(name)) {
                    fields.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return fields;
    }

    /** The parts of a multipart body by form-data name (first of a repeated name). */
    static Map<String, byte[]> parts(byte[] body, String contentType) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String boundary = contentType.replaceFirst("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] chunks = text.split("\r?\n?--" + java.util.regex.Pattern.quote(boundary));
        for (int i = 1; i < chunks.length; i++) {
            String chunk = chunks[i];
            int end = chunk.indexOf("\r\n\r\n");
            if (chunk.startsWith("--") || end < 0) {
                continue;
            }
            String headers = chunk.substring(0, end);
            String name = headers.replaceFirst("(?is).*content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\".*", "$1");
            if (!name.equals(headers) && !parts.containsKey(name)) {
                parts.put(name, chunk.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    /** A query parameter, or null. */
    static String query(RecordedRequest request, String name) {
        return request.getRequestUrl().queryParameter(name);
    }

    static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
