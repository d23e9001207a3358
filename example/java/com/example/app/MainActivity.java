/*
 * Names the user and logs a view and a purchase when the screen is created. After that, callers
 * log further actions through track and request recommendations through showRecommendations. Each
 * recommendation result is appended to the screen TextView through show. onPause calls flush on
 * QG.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.minevel.aiqua.api.model.Product;
import com.minevel.aiqua.api.request.TagsToProductsRequest;
import com.minevel.aiqua.sdk.EventTracker;
import com.syleza.sdk.QG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.Unit;

/**
 * A host app's screen: it names the user, logs what the user does (the SDK answers some events
 * with in-app campaigns) and shows recommendations.
 */
public class MainActivity extends Activity {

    /**
     * Package-private rather than private, so RunExample in the same package can read the text
     * that show appends.
     */
    TextView screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before showRecommendations runs, because every show call appends to it.
        screen = new TextView(this);
        setContentView(screen);
        QG qg = QG.getInstance(this);
        qg.setUserId("user-42");
        qg.setEmail("ada@example.com");
        qg.setName("Ada");
        qg.setCity("Tokyo");
        qg.setCustomUserParameter("plan", "gold");
        track("product_viewed", "product_id", "p1");
        try {
            // Unlike track, which passes null for both, this purchase carries the value 89.0 and
            // the currency "USD".
            qg.logEvent("purchase", new JSONObject().put("product_id", "p1"), 89.0, "USD");
        } catch (JSONException e) {
            // onCreate cannot declare the checked JSONException, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The user does something, e.g. views the cart (the parameter may be null). */
    public void track(String event, String parameter, Object value) {
        try {
            // A null parameter sends null params rather than an empty object. For example,
            // track("cart_viewed", "price", 20) sends {"price":20}. A named parameter with a null
            // value gives an empty object, because put with null removes the key.
            JSONObject params = parameter == null ? null : new JSONObject().put(parameter, value);
            QG.getInstance(this).logEvent(event, params, null, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Shows the "popular" scenario: two recommendations, then the running products. */
    public void showRecommendations() throws JSONException {
        QG.getInstance(this).getRecommendationWithScenarioId("popular", new JSONObject().put("num", 2),
                response -> {
                    // null for an unknown scenario, or before the remote config came
                    if (response == null) {
                        show("no recommendations");
                        return;
                    }
                    StringBuilder titles = new StringBuilder();
                    // optJSONArray gives null when "items" is absent or not an array. The loop
                    // guard then stops at once, and the screen shows just "recommended:".
                    JSONArray items = response.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) titles.append(" ").append(items.optJSONObject(i).optString("title"));
                    show("recommended:" + titles);
                });
        // A second request for the same scenario, filtered by the tag "running". Its callbacks are
        // Kotlin functions, so they must return Unit.INSTANCE.
        EventTracker.getInstance(this).getRecommendationScenario("popular").getProducts(
                new TagsToProductsRequest.Builder(new ArrayList<>(Collections.singletonList("running"))).build(),
                page -> {
                    StringBuilder titles = new StringBuilder();
                    for (Product product : page.getItems()) titles.append(" ").append(product.getTitle());
                    show("running products (" + page.getTotalItem() + "):" + titles);
                    return Unit.INSTANCE;
                },
                error -> {
                    show("no products: " + error);
                    return Unit.INSTANCE;
                });
    }

    private void show(String line) {
        // The callbacks may call show from any thread, so the append is posted to the UI thread.
        runOnUiThread(() -> screen.append(line + "\n"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        QG.getInstance(this).flush();
    }
}
