package com.syleza.sdk;

import org.json.JSONObject;

/**
 * Receives a recommendation response; the response is null when the server sent an empty body.
 */
public interface CompletionHandler {
    void onComplete(JSONObject response);
}
