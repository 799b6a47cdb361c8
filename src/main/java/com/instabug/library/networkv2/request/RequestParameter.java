/*
 * A key with a typed value, used for headers, form fields and JSON body entries alike.
 */
package com.instabug.library.networkv2.request;

public class RequestParameter<T> {
    private final String key;
    private final T value;

    public RequestParameter(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
