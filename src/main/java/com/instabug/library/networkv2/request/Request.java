/*
 * Describes a call as an endpoint, a method, a type constant, headers, parameters and an optional
 * file. The Builder collects the values and build passes them to a Request whose lists are
 * read-only views of the Builder's own lists. ReactiveNetworkManager reads them through the
 * getters, and getRequestBody serializes the parameters with org.json for the JSON case.
 */
package com.instabug.library.networkv2.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the reporting service: type 1 sends the parameters as a JSON body, type 2 uploads
 * a file as multipart with the parameters as form fields.
 */
public class Request {
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_MULTIPART = 2;

    public interface Callbacks<T, K> {
        void onSucceeded(T response);

        void onFailed(K error);
    }

    private final String endpoint;
    private final String method;
    private final int type;
    private final List<RequestParameter<?>> headers;
    private final List<RequestParameter<?>> parameters;
    private final FileToUpload fileToUpload;

    private Request(Builder builder) {
        endpoint = builder.endpoint;
        method = builder.method;
        type = builder.type;
        // unmodifiableList wraps rather than copies, so parameters added to the same Builder after
        // build still appear in this Request.
        headers = Collections.unmodifiableList(builder.headers);
        parameters = Collections.unmodifiableList(builder.parameters);
        fileToUpload = builder.fileToUpload;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getMethod() {
        return method;
    }

    public List<RequestParameter<?>> getHeaders() {
        return headers;
    }

    public List<RequestParameter<?>> getRequestParameters() {
        return parameters;
    }

    public FileToUpload getFileToUpload() {
        return fileToUpload;
    }

    /** The parameters as one JSON object. */
    public String getRequestBody() {
        JSONObject body = new JSONObject();
        try {
            for (RequestParameter<?> parameter : parameters) {
                // A null value is stored as JSONObject.NULL so the key still appears as
                // "key":null, since putting plain null would drop the key; with duplicate keys the
                // later parameter wins.
                body.put(parameter.getKey(), parameter.getValue() == null ? JSONObject.NULL : parameter.getValue());
            }
        } catch (JSONException e) {
            // A JSONException, raised for example by a NaN or infinite double value, is rethrown
            // unchecked so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return body.toString();
    }

    public static class Builder {
        private String endpoint;
        /**
         * Defaults are a GET of type 1, so a Builder given only an endpoint makes a request
         * without a body; the endpoint itself has no default and stays null.
         */
        private String method = "GET";
        private int type = TYPE_NORMAL;
        private final List<RequestParameter<?>> headers = new ArrayList<>();
        private final List<RequestParameter<?>> parameters = new ArrayList<>();
        private FileToUpload fileToUpload;

        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder addHeader(RequestParameter<?> header) {
            headers.add(header);
            return this;
        }

        public Builder addParameter(RequestParameter<?> parameter) {
            parameters.add(parameter);
            return this;
        }

        public Builder fileToUpload(FileToUpload fileToUpload) {
            this.fileToUpload = fileToUpload;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
