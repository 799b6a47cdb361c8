/*
 * Pairs a status code with a body; ReactiveNetworkManager stores the response text there as a
 * String.
 */
package com.instabug.library.networkv2;

public class RequestResponse {
    private final int responseCode;
    private final Object responseBody;

    public RequestResponse(int responseCode, Object responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Object getResponseBody() {
        return responseBody;
    }
}
