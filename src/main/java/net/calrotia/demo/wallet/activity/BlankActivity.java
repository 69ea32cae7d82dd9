/*
 * Serves as an invisible hand-off screen: it wakes and unlocks the device, buzzes, and sends the
 * code, hmac and username from its launching intent to the server through HttpRequest.checkout.
 * When the reply arrives, it opens the screen that matches the reply's type and passes the reply
 * along as a bundle. The success and failure callbacks both end with finish(), so this screen does
 * not outlive the request. Error text from the server or from the exception is shown with
 * ErrorDialog.
 */
package net.calrotia.demo.wallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowManager;

import java.net.URISyntaxException;

import net.calrotia.demo.wallet.R;
import net.calrotia.demo.wallet.exception.HTTPException;
import net.calrotia.demo.wallet.http.HttpRequest;
import net.calrotia.demo.wallet.http.HttpResponseHandler;
import net.calrotia.demo.wallet.http.JsonData;
import net.calrotia.demo.wallet.util.ErrorDialog;

public class BlankActivity extends Activity {

    /**
     * These are copied from the launching intent in onCreate and kept as fields because the
     * asynchronous checkout callback reads them later.
     */
    private String code;
    private String hmac;
    private String username;

    private Vibrator mVibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 250 ms buzz tells the user a code was picked up before the server has answered.
        mVibrator.vibrate(250);
        setContentView(R.layout.blank);
        // These flags let the hand-off run while the screen is off or locked: they wake the
        // display, show it over the keyguard and keep it on while waiting.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Intent intent = getIntent();
        code = intent.getStringExtra("code");
        hmac = intent.getStringExtra("hmac");
        username = intent.getStringExtra("username");

        HttpRequest httpRequest = new HttpRequest();
        // The code passes its reply to the handler below, and all routing happens in these
        // callbacks rather than in onCreate.
        httpRequest.checkout(code, hmac, username, new HttpResponseHandler() {
            @Override
            public void success(JsonData json) {
                // Only a result of "ok" is routed; anything else shows the server's message.
                // Comparing against the literal first means a missing result does not throw.
                if ("ok".equals(json.getString("result"))) {
                    String type = json.getString("type");
                    // A switch on a String throws NullPointerException when the value is null, so
                    // an ok reply must carry a type.
                    switch (type) {
                        case "remittance":
                            Intent intent = new Intent(BlankActivity.this, RemittanceResponseActivity.class);
                            // CLEAR_TASK together with NEW_TASK starts the target as the root of a
                            // fresh task and clears what the task held before.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The whole reply travels as a bundle under "json"; CitizenActivity,
                            // for example, rebuilds a JsonData from it.
                            intent.putExtra("json", json.getBundle());
                            intent.putExtra("username", username);
                            startActivity(intent);
                            break;
                        case "payment":
                            intent = new Intent(BlankActivity.this, PaymentActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("json", json.getBundle());
                            intent.putExtra("username", username);
                            startActivity(intent);
                            break;
                        // Both types share CredentialCheckoutActivity: mode tells it which one
                        // applies, and it receives code and hmac instead of username.
                        case "authentication":
                        case "registration":
                            intent = new Intent(BlankActivity.this, CredentialCheckoutActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("json", json.getBundle());
                            intent.putExtra("mode", type);
                            intent.putExtra("code", code);
                            intent.putExtra("hmac", hmac);
                            startActivity(intent);
                            break;
                        case "identity":
                            intent = new Intent(BlankActivity.this, CitizenActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("json", json.getBundle());
                            intent.putExtra("username", username);
                            startActivity(intent);
                            break;
                        default:
                            ErrorDialog.show(BlankActivity.this, "Unsupported service type");
                            break;
                    }
                } else {
                    ErrorDialog.show(BlankActivity.this, json.getString("message"));
                }

                // This runs on every success path, including the ones that only show an error
                // dialog.
                finish();
            }

            @Override
            public void failed(Exception e) {
                // Only HTTPException and URISyntaxException show a dialog; any other exception
                // just ends the screen.
                if (e instanceof HTTPException) {
                    ErrorDialog.show(BlankActivity.this, e.getMessage());
                } else if (e instanceof URISyntaxException) {
                    ErrorDialog.show(BlankActivity.this, e.getMessage());
                }

                finish();
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Zero animations stop any transition from showing as this screen is left.
        overridePendingTransition(0, 0);
    }
}
