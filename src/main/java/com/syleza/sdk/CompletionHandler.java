package com.syleza.sdk;

import org.json.JSONObject;

/**
 * Receives a recommendation response; it is null when there is none (no recommendation server
 * yet, a failed request or an empty body).
 */
public interface CompletionHandler {
    /**
     * One null covers every failure case, so the cause cannot be told apart here.
     */
    void onComplete(JSONObject response);
}
