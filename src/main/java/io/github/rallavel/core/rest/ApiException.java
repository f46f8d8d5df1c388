package io.github.rallavel.core.rest;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Holds a failed call's numeric status and an optional response text alongside the message. Breezy
 * raises it with the HTTP status and body of a non-2xx reply.
 */
public class ApiException extends UncheckedIOException {
    private final int code;
    private final String data;

    public ApiException(int code, String message) {
        // UncheckedIOException rejects a null cause, so one is built from the message.
        this(code, message, null, new IOException(message));
    }

    public ApiException(int code, String message, String data) {
        this(code, message, data, new IOException(message));
    }

    public ApiException(int code, String message, String data, IOException cause) {
        super(message, cause);
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return this.code;
    }

    public String getData() {
        return this.data;
    }

    public boolean hasData() {
        return this.data != null && !this.data.isEmpty();
    }

}
