package com.example.app;

import android.app.Activity;
import android.os.Bundle;

import com.syleza.sdk.QG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A host app's screen: it names the user and logs what the user does.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QG qg = QG.getInstance(this);
        qg.setUserId("user-42");
        qg.setEmail("ada@example.com");
        qg.setName("Ada");
        qg.setCity("Tokyo");
        qg.setCustomUserParameter("plan", "gold");
        try {
            qg.logEvent("product_viewed", new JSONObject().put("product_id", "p1"), null, null);
            qg.logEvent("purchase", new JSONObject().put("product_id", "p1"), 89.0, "USD");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        QG.getInstance(this).flush();
    }
}
