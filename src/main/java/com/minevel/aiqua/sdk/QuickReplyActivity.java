/*
 * Small transparent screen that asks the user for an e-mail address or a phone number and hands it
 * to EventTracker.collectData. Boolean extras on the launching intent pick the mode. An optional
 * qgPayload bundle supplies the title, message, hint and required digit count. Two send buttons
 * take turns being visible: the white one shows while input is invalid and only shows a toast, and
 * the black one appears once input is valid, submits, and closes the activity. Every view is
 * looked up by resource name at runtime.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

public class QuickReplyActivity extends Activity {

    /**
     * Replaced by qgNumDigits from the payload when one is given. It serves both as the cap on
     * input length and as the exact length that enables sending.
     */
    private int numDigits = 10;
    private String shareType;
    private String hint;

    /**
     * Resolves a resource by name within the app's own package, so the layout and view ids only
     * have to exist under these names.
     */
    private int getResourceId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private boolean isValidEmail(String target) {
        return target != null && !"".equals(target) && Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*").matcher(target).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationJobIntentService.cancelNotification(this, NotificationBuilder.ANDROID_NOTIFICATION_ID);
        setContentView(getResourceId("activity_quick_reply", "layout"));

        final ImageButton sendWhiteButton = findViewById(getResourceId("send_btn_white", "id"));
        final ImageButton sendBlackButton = findViewById(getResourceId("send_btn_black", "id"));
        // The black (submit) button starts hidden, so the white (warning) button is what shows
        // until the input becomes valid.
        sendBlackButton.setVisibility(View.INVISIBLE);

        final EditText editText = findViewById(getResourceId("edit_text", "id"));

        Intent intent = getIntent();
        // shareEmail is checked first, so it wins when both extras are set. With neither set, the
        // mode is "unknown": no listeners are attached and the hint stays null unless qgHint gives
        // one.
        if (intent.getBooleanExtra("shareEmail", false)) {
            shareType = "shareEmail";
            hint = "Enter your e-mail address";
        } else if (intent.getBooleanExtra("sharePhoneNumber", false)) {
            shareType = "sharePhoneNumber";
            hint = "Enter your 10 digit phone number";
        } else {
            shareType = "unknown";
        }

        // The payload is optional. Its qgHint replaces the default hint, and its qgNumDigits
        // replaces 10.
        Bundle payload = intent.getBundleExtra("qgPayload");
        if (payload != null) {
            ((TextView)findViewById(getResourceId("title", "id"))).setText(payload.getString("title"));
            ((TextView)findViewById(getResourceId("message", "id"))).setText(payload.getString("message"));
            String qgHint = payload.getString("qgHint");
            hint = (qgHint != null) ? qgHint : hint;
            numDigits = payload.getInt("qgNumDigits", 10);
        }

        // Set only after the payload is read, so that qgHint takes effect.
        editText.setHint(this.hint);

        if ("shareEmail".equals(this.shareType)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Rechecks the whole field after every edit and swaps button visibility to
                    // match.
                    String emailStr = editText.getText().toString();
                    if (isValidEmail(emailStr)) {
                        sendWhiteButton.setVisibility(View.INVISIBLE);
                        sendBlackButton.setVisibility(View.VISIBLE);
                    } else {
                        sendWhiteButton.setVisibility(View.VISIBLE);
                        sendBlackButton.setVisibility(View.INVISIBLE);
                    }
                }
            });

            final EventTracker eventTracker = EventTracker.getInstance(this);
            sendBlackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String emailStr = editText.getText().toString();
                    eventTracker.collectData("qgEmail", emailStr);
                    finish();
                }
            });

            sendWhiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(QuickReplyActivity.this, "E-Mail format is incorrect.", Toast.LENGTH_LONG).show();
                }
            });
        } else if ("sharePhoneNumber".equals(this.shareType)) {
            // Built after numDigits is read from the payload, so the cap matches the length that
            // afterTextChanged requires.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numDigits)});
            // While the field has focus, the keyboard is requested as always visible, and the
            // request is repeated 100 ms later on the main looper.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        QuickReplyActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        Handler handler = new Handler(QuickReplyActivity.this.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                QuickReplyActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }, 100);
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //do not care
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //do not care
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Sending is enabled only at exactly numDigits characters. With 10, "12345"
                    // keeps the white button showing.
                    if (s.length() == numDigits) {
                        sendWhiteButton.setVisibility(View.INVISIBLE);
                        sendBlackButton.setVisibility(View.VISIBLE);
                    } else {
                        sendWhiteButton.setVisibility(View.VISIBLE);
                        sendBlackButton.setVisibility(View.INVISIBLE);
                    }
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // The keyboard's send action clicks whichever button matches the current
                    // length, so it behaves like a tap: a full-length number submits and a short
                    // one shows the toast. Other actions are not consumed.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        ImageButton btn;
                        if (editText.getText().length() == numDigits) {
                            btn = sendBlackButton;
                        } else {
                            btn = sendWhiteButton;
                        }
                        btn.performClick();
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            final EventTracker eventTracker = EventTracker.getInstance(this);
            sendBlackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String numStr = editText.getText().toString();
                    // Sent as a long, so leading zeros are dropped: "0123456789" is collected as
                    // 123456789.
                    long number = Long.parseLong(numStr);
                    eventTracker.collectData("qgPhoneNumber", number);
                    finish();
                }
            });

            sendWhiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(QuickReplyActivity.this, "Number must be " + numDigits + " digits long", Toast.LENGTH_LONG).show();
                }
            });
        }

        // Clears the window background so that only the layout's own views are drawn.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
