/*
 * Runs a Request as one HTTP call over HttpURLConnection inside an RxJava observable. perform
 * reads the base URL, sets the headers, writes a JSON body or hands off to writeMultipart, then
 * reads the reply text with read. A missing base URL becomes an IOException that the observable
 * emits like any transport error, and the connection is disconnected on every path.
 */
package com.instabug.library.networkv2;

import com.instabug.library.networkv2.request.FileToUpload;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.networkv2.request.RequestParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import io.reactivex.Observable;

/**
 * Performs requests against the reporting service, whose base URL is the setting
 * BASE_URL_PROPERTY.
 */
public class ReactiveNetworkManager {
    /** System property holding the reporting service's base URL. */
    public static final String BASE_URL_PROPERTY = "instabug.baseUrl";

    /**
     * A cold observable: the request is performed on subscription, and its response, or the
     * transport error, is emitted once. A response outside 2xx is an error too.
     *
     * @param type 1 for a JSON request, 2 for a multipart upload of the request's file
     */
    public Observable<RequestResponse> doRequest(final int type, final Request request) {
        return Observable.fromCallable(() -> perform(type, request));
    }

    private RequestResponse perform(int type, Request request) throws IOException {
        // The property is read on every call, so a change takes effect at the next subscription;
        // when it is unset the call fails before any connection opens.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl == null) {
            throw new IOException("No reporting service is set in " + BASE_URL_PROPERTY);
        }
        // The endpoint is joined to the base URL by plain concatenation, with no slash added or
        // removed.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + request.getEndpoint()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            for (RequestParameter<?> header : request.getHeaders()) {
                connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
            }
            // GET sends no body; other methods write one whose format follows the type argument,
            // not the Request's own type field, and any value but 2 gives JSON.
            if (!"GET".equals(request.getMethod())) {
                connection.setDoOutput(true);
                if (type == Request.TYPE_MULTIPART) {
                    writeMultipart(connection, request);
                } else {
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.getRequestBody().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 301 gives 3
            // and is thrown.
            if (code / 100 != 2) {
                throw new IOException("Request to " + request.getEndpoint() + " failed with HTTP " + code);
            }
            return new RequestResponse(code, read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static void writeMultipart(HttpURLConnection connection, Request request) throws IOException {
        // A random boundary per upload makes a clash with field or file content unlikely.
        String boundary = "IBG-" + UUID.randomUUID();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            for (RequestParameter<?> parameter : request.getRequestParameters()) {
                // Values go through string concatenation, so a null value is sent as the text
                // null.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter.getKey()
                        + "\"\r\n\r\n" + parameter.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            FileToUpload file = request.getFileToUpload();
            if (file != null) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getFileKey()
                        + "\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: " + file.getFileType()
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // The whole file is read into memory; a missing file raises an IOException out of
                // perform.
                out.write(Files.readAllBytes(new File(file.getFilePath()).toPath()));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing delimiter, two dashes after the boundary, is written even when no parts
            // precede it.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }
    }
}
