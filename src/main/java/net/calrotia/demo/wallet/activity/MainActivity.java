/*
 * Home screen that listens for audio codes with the STRRecognizer singleton while it is in the
 * foreground, and hands each detection to another screen. Recognition starts in onResume after a
 * one-time microphone permission request, and stops in onPause and onDestroy. Results arrive
 * through the STRDelegator callbacks detectedSTR and onEventSTR. A stored user name is needed;
 * without one the screen opens RegisterUserActivity and finishes. Three buttons open
 * RemittanceRequestActivity, PoliceActivity and PosActivity with that name.
 */
package net.calrotia.demo.wallet.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.calrotia.demo.wallet.R;
import net.calrotia.demo.wallet.util.ErrorDialog;
import net.calrotia.demo.wallet.util.LicenseHelper;
import net.calrotia.lib.STRDelegator;
import net.calrotia.lib.STREvent;
import net.calrotia.lib.STREventCode;
import net.calrotia.lib.STRRecognizer;

public class MainActivity extends Activity implements STRDelegator {

    private static final String TAG = "STRDemo";

    /**
     * This is a process-wide instance; onCreate registers this activity as its delegator.
     */
    private STRRecognizer recognizer = STRRecognizer.getInstance();
    /**
     * This is set when the fixed event code is detected, which makes the next start call reset()
     * first; any other detection clears it.
     */
    private boolean staticCodeRecognize = false;
    /**
     * True once this screen has asked for the microphone, so a refusal is not asked again on
     * every resume.
     */
    private boolean permissionAsked = false;

    /**
     * The name is read from preferences in initComponent and passed to every screen opened from
     * here.
     */
    public String username;
    /**
     * This tracks foreground state: it is false after onResume and true after onPause.
     */
    public boolean inBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "STRRecognizer: " + recognizer.getVersion());

        initComponent();
        // From here on the recognizer reports detections and events through this activity's
        // detectedSTR and onEventSTR.
        recognizer.setLicenseAndDelegator(getApplicationContext(), LicenseHelper.getLicense(), this);
    }

    private void initComponent() {
        setContentView(R.layout.main);

        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // With an empty default, a missing key is treated the same as a blank name.
        username = preferences.getString("user_name", "");
        if (username == null || "".equals(username.trim())) {
            Intent intent = new Intent(MainActivity.this, RegisterUserActivity.class);
            startActivity(intent);

            // finish() does not end this method, so the views below are still set up with the
            // empty name before the screen closes.
            finish();
        }

        TextView userName = (TextView) findViewById(R.id.pub_target);
        userName.setText(username);

        findViewById(R.id.selectCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, RemittanceRequestActivity.class);
                intent.putExtra("username", username);
                startActivity(intent);
                // Zero animations make the switch to the next screen immediate.
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.forwardBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PoliceActivity.class);
                intent.putExtra("username", username);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.backwardBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, PosActivity.class);
                intent.putExtra("username", username);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;

        // This runs on every return to the foreground, including when the permission dialog
        // closes.
        startRecognition();
        Log.d(TAG, "onResume-start recognition");
    }

    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;

        // Listening stops whenever the screen leaves the foreground, so codes are not picked up
        // behind other screens.
        stopRecognition();
        overridePendingTransition(0, 0);
        Log.d(TAG, "onPause-stop recognition");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecognition();
        Log.d(TAG, "onDestroy-stop recognition");
    }

    /*
    START RECOGNITION
     */
    private void startRecognition() {
        // Audio permission is needed before starting. While the request dialog is up this activity
        // pauses, and onResume tries again once the dialog closes; the request is made only once,
        // since a lasting refusal answers at once and would pause and resume the screen endlessly.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (result == PackageManager.PERMISSION_GRANTED) {
            if (recognizer != null) {
                if (staticCodeRecognize) {
                    recognizer.reset();
                }

                recognizer.start(getApplicationContext());
            }
        } else if (result == PackageManager.PERMISSION_DENIED) {
            if (permissionAsked) {
                return;
            }
            permissionAsked = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            // Any result other than granted or denied is shown together with its numeric code.
            ErrorDialog.show(MainActivity.this, "Permission unknown error." + " code=" + result);
        }
    }

    /*
    STOP RECOGNITION
     */
    private void stopRecognition() {
        if (recognizer != null) {
            recognizer.stop();
        }
    }

    @Override
    public void detectedSTR(String eventCode, String hmac, String payload) {
        Intent intent;
        // This one fixed code opens ZeroResponseActivity without going to the server; every other
        // code goes through BlankActivity for a server checkout.
        if ("000004999".equals(eventCode)) {
            staticCodeRecognize = true;
            recognizer.reset();

            intent = new Intent(MainActivity.this, ZeroResponseActivity.class);
            // Both launches add NEW_TASK; BlankActivity later starts its target with CLEAR_TASK as
            // well.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            staticCodeRecognize = false;

            intent = new Intent(MainActivity.this, BlankActivity.class);
            // The code and hmac come straight from the recognizer, and BlankActivity sends them to
            // the server with the user name.
            intent.putExtra("code", eventCode);
            intent.putExtra("hmac", hmac);
            intent.putExtra("username", username);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onEventSTR(STREvent event, STREventCode code, String msg) {
        // Start, Stop and LicenseExpired are only logged, the other listed codes show a dialog,
        // and codes without a case do nothing.
        switch (code) {
            case Start: {
                Log.d(TAG, "Recognizer start");
                break;
            }
            case Stop: {
                Log.d(TAG, "Recognizer stop");
                break;
            }
            case LicenseExpired: {
                Log.d(TAG, "License Expired");
                break;
            }
            case EmptyLicense:
                ErrorDialog.show(this, "Empty License");
                break;
            case LicenseReadFail:
                ErrorDialog.show(this, "License Read Fail");
                break;
            case LicenseOSNotMatched:
                ErrorDialog.show(this, "License OS Not Matched");
                break;
            case BundleIdNotMatched:
                ErrorDialog.show(this, "Bundle Id Not Matched");
                break;
            case MICAccessFailed:
                ErrorDialog.show(this, "MIC Access Failed");
                break;
            case Timeout:
                ErrorDialog.show(this, "Timeout");
                break;
            case InitializingFailed:
                ErrorDialog.show(this, "Initializing Failed");
                break;
            case AlreadyRunning:
                ErrorDialog.show(this, "Already Running");
                break;
        }
    }
}
