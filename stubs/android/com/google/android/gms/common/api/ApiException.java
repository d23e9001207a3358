// Stand-in for Google Play services base (com.google.android.gms:play-services-base, ApiException), which
// Maven Central does not serve. It holds only the member this SDK calls (getStatusCode); the stand-in
// clients fail their tasks with it. Its message is "<status code>: <status message>" as in the real one.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * The real constructor takes a Status.
     */
    public ApiException(int statusCode, String statusMessage) {
        super(statusCode + ": " + (statusMessage != null ? statusMessage : ""));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
