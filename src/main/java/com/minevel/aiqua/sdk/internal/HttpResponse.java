package com.minevel.aiqua.sdk.internal;

/**
 * What {@link HttpRequest#execute()} returns. A transport failure has code -1 and, as its text, the
 * simple class name of the cause (for example "IOException").
 */
public final class HttpResponse {
    private final int code;
    private final String text;

    HttpResponse(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getStatusCode() {
        return code;
    }

    public String getBody() {
        return text;
    }

    /**
     * Only a transport failure counts; an HTTP 4xx or 5xx answer does not.
     */
    public boolean isError() {
        return code == -1;
    }
}
