/*
 * Shows an identity request from a police officer, read from the reply bundle, and lets the user
 * confirm or decline it. onCreate builds the card UI and opens a WebSocket to the URL in the
 * reply; through it the server can end the request with a "cancel" or "close" message. The confirm
 * button calls identityConfirm, while decline and the back key call identityDismiss. Each ending
 * path goes through finishWindow, which runs a slide-up animation and then finishes. View work
 * from socket and request callbacks is posted to mHandler on the main looper.
 */
package net.calrotia.demo.wallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;

import net.calrotia.demo.wallet.R;
import net.calrotia.demo.wallet.exception.HTTPException;
import net.calrotia.demo.wallet.http.HttpRequest;
import net.calrotia.demo.wallet.http.HttpResponseHandler;
import net.calrotia.demo.wallet.http.JsonData;
import net.calrotia.demo.wallet.ui.animation.MVAccelerateDecelerateInterpolator;
import net.calrotia.demo.wallet.util.ErrorDialog;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class CitizenActivity extends Activity {
    private final static String TAG = "STRDemo";
    /**
     * This handler is bound to the main looper in onCreate, so runnables posted from socket or
     * network callbacks run on the UI thread.
     */
    private Handler mHandler;
    private Vibrator mVibrator;
    /**
     * This player is started when a confirmation succeeds, and its completion closes the screen;
     * onDestroy releases it.
     */
    private MediaPlayer billSoundEffect;

    /**
     * It is created in connectWebSocketServer and stays null if the URL cannot be parsed, which
     * onDestroy checks for.
     */
    WebSocketClient mWebSocketClient;

    /**
     * This is read from the reply bundle and identifies the request in both identityConfirm and
     * identityDismiss.
     */
    private String policeId;
    private String username;
    private String policeName;
    private String policeDepartment;

    private LinearLayout screen = null;
    private LinearLayout card_layout;
    private LinearLayout info_layout;
    private LinearLayout btn_layout;
    private LinearLayout loading_layout;
    private LinearLayout complete_layout;

    private TextView txtName;

    /**
     * onDestroy sets this flag, and onClose reads it to tell a deliberate close apart from a
     * dropped connection.
     */
    private boolean isDestroy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler(Looper.getMainLooper());
        // This player is local and only plays the opening sound; unlike billSoundEffect, no field
        // keeps it.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.barcode);
        billSoundEffect = MediaPlayer.create(this, R.raw.unlock_door);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("json");
        // The bundle is the one BlankActivity put under "json", wrapped again so fields can be
        // read by name.
        JsonData json = new JsonData(bundle);

        username = intent.getStringExtra("username");
        Log.d(TAG, "username: " + username);
        policeId = json.getString("policeId");
        policeName = json.getString("policeName");
        policeDepartment = json.getString("policeDepartment");

        initComponent();
        connectWebSocketServer(json.getString("webSocketURL"));

        // The player releases itself when done, since nothing else holds a reference to it.
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
        mVibrator.vibrate(150);
    }

    private void initComponent() {
        setContentView(R.layout.citizen);
        // These are the same wake, unlock and keep-on flags that BlankActivity sets, so the card
        // can show on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        screen = (LinearLayout) findViewById(R.id.citizen_screen);
        card_layout = (LinearLayout) findViewById(R.id.card_layout);
        info_layout = (LinearLayout) findViewById(R.id.info_layout);
        btn_layout = (LinearLayout) findViewById(R.id.btn_layout);
        loading_layout = (LinearLayout) findViewById(R.id.loading_layout);
        complete_layout = (LinearLayout) findViewById(R.id.complete_layout);

        TextView txtDepartment = (TextView) findViewById(R.id.title);
        txtName = (TextView) findViewById(R.id.request_name);

        // The card slides down first. The details, buttons and name become visible only when the
        // slide ends, against a black background.
        Animation slidedown = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.slidedown);
        slidedown
                .setInterpolator(new MVAccelerateDecelerateInterpolator());

        slidedown.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                screen.setBackgroundColor(Color.BLACK);
                info_layout.setVisibility(View.VISIBLE);
                btn_layout.setVisibility(View.VISIBLE);
                txtName.setVisibility(View.VISIBLE);
            }
        });

        card_layout.startAnimation(slidedown);

        ImageView card = (ImageView) findViewById(R.id.policeCard);
        card.setImageResource(R.drawable.police0);
        txtName.setText(policeName);
        txtDepartment.setText(policeDepartment);

        ImageButton okButton = (ImageButton) findViewById(R.id.okButton);
        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The buttons are swapped for a loading view. The request below starts at once,
                // and its reply either replaces the loading view or closes the screen.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        info_layout.setVisibility(View.GONE);
                        btn_layout.setVisibility(View.GONE);
                        loading_layout.setVisibility(View.VISIBLE);
                    }
                });

                auth();
            }
        });

        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                authCancel();
            }
        });
    }

    /**
     * An unparsable URL is only logged: no socket is created and mWebSocketClient stays null.
     */
    private void connectWebSocketServer(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // The Java-WebSocket library calls these methods on its own threads, which is why UI work
        // below is posted to mHandler.
        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i(TAG, "Web socket opened");
            }

            @Override
            public void onMessage(String message) {
                Log.d(TAG, "Web socket message arrived : " + message);

                // Either word ends the request the same way a local cancel does, except that
                // identityDismiss is not called.
                if ("cancel".equals(message) || "close".equals(message)) {
                    showMsg("Identity Verification Canceled.");
                    mVibrator.vibrate(300);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finishWindow();
                        }
                    });
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG, "Web socket closed " + reason);
                // onDestroy sets isDestroy before calling close(), so the onClose that close
                // triggers does not reconnect. Only closes while the screen is alive reconnect.
                if (!isDestroy) {
                    // reconnect() renews the used client, off the socket's own thread.
                    new Thread(this::reconnect).start();
                }
            }

            @Override
            public void onError(Exception e) {
                Log.i(TAG, "Web socket error " + e.getMessage());
            }
        };

        mWebSocketClient.connect();
    }

    /**
     * Tells the server the user declined and then closes the window whatever the reply. A
     * confirmed dismissal buzzes and shows a toast; a refusal shows the server's message.
     */
    private void authCancel() {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.identityDismiss(policeId, new HttpResponseHandler() {
            @Override
            public void success(JsonData json) {
                // finishWindow only posts the slide-up, so the feedback below runs first within
                // this callback.
                finishWindow();
                if ("ok".equals(json.getString("result"))) {
                    mVibrator.vibrate(300);
                    showMsg("Identity Verification Canceled.");
                } else {
                    ErrorDialog.show(CitizenActivity.this, json.getString("message"));
                }
            }

            @Override
            public void failed(Exception e) {
                finishWindow();

                // Only HTTPException gets a buzz and a toast. URISyntaxException is only logged,
                // and other exceptions get nothing, but the window closes in every case.
                if (e instanceof HTTPException) {
                    mVibrator.vibrate(300);
                    showMsg(e.getMessage());
                    Log.d(TAG, "error = " + e.getMessage());
                } else if (e instanceof URISyntaxException) {
                    Log.d(TAG, "error = " + e.getMessage());
                }
            }
        });
    }

    /**
     * Confirms the identity request. The reply's status chooses between the cancel ending and the
     * success sound.
     */
    private void auth() {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.identityConfirm(policeId, username, new HttpResponseHandler() {
            @Override
            public void success(JsonData json) {
                if ("ok".equals(json.getString("result"))) {
                    String status = json.getString("status");

                    // The server may report the request as canceled in the meantime; that ends the
                    // same way as a socket cancel.
                    if ("cancel".equals(status)) {
                        showMsg("Identity Verification Canceled.");
                        mVibrator.vibrate(300);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finishWindow();
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loading_layout.setVisibility(View.GONE);
                                complete_layout.setVisibility(View.VISIBLE);

                                // Closing waits for the sound to finish, so the complete view
                                // stays up for the sound's length.
                                billSoundEffect.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        finishWindow();
                                    }
                                });

                                billSoundEffect.start();
                            }
                        });
                    }
                } else {
                    // On a non-ok result the loading view stays shown behind the dialog, and this
                    // path does not close the screen.
                    ErrorDialog.show(CitizenActivity.this, json.getString("message"));
                }
            }

            @Override
            public void failed(Exception e) {
                finishWindow();

                if (e instanceof HTTPException) {
                    mVibrator.vibrate(300);
                    showMsg(e.getMessage());
                    Log.d(TAG, "error = " + e.getMessage());
                } else if (e instanceof URISyntaxException) {
                    Log.d(TAG, "error = " + e.getMessage());
                }
            }
        });
    }

    /**
     * The toast is posted to the main looper because callers include WebSocket callbacks, which
     * run off the UI thread.
     */
    private void showMsg(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CitizenActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is set before close() so that the onClose it triggers does not start a reconnect.
        isDestroy = true;

        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        billSoundEffect.release();
    }

    /**
     * This is where the request screen closes: on cancel, on a confirmation or dismissal reply,
     * and on a failed request. The work is posted so it can be called from any thread.
     */
    private void finishWindow() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Animation slideup = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.slideup);
                slideup.setInterpolator(new MVAccelerateDecelerateInterpolator());

                slideup.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Hiding the content when the slide starts leaves only the card visible
                        // while it moves away.
                        btn_layout.setVisibility(View.INVISIBLE);
                        info_layout.setVisibility(View.INVISIBLE);
                        complete_layout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        card_layout.setVisibility(View.INVISIBLE);
                        // Finishing with zero transitions means the slide-up is the only exit
                        // motion the user sees.
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });

                card_layout.startAnimation(slideup);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as declining the request; the window then closes through authCancel's
        // callback.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            authCancel();
        }
        return false;
    }
}
