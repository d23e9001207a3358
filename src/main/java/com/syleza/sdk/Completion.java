package com.syleza.sdk;

import org.json.JSONArray;

/**
 * Receives the recommended items of a response.
 */
public interface Completion {
    /**
     * Gets only the item array, where CompletionHandler gets the whole response.
     */
    void onComplete(JSONArray recommendations);
}
