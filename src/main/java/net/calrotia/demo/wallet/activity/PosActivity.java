/*
 * Runs a point-of-sale screen: the user keys in a price, a payment request sends it to the server,
 * and while the payer is awaited the screen loops a sonar sound and plays a catalyst code through
 * STPlayer. A successful request returns the catalyst code and a web socket URL. The socket's open
 * event starts the sounds, and its messages stop them, finish the payment or reset the pad.
 * viewInit, viewComplete and onDestroy end a payment by setting isDestroy before closing the
 * socket, which stops onClose from reconnecting. merchantId, merchantType and hashedCode link the
 * payment request to a later cancel request.
 */
package net.calrotia.demo.wallet.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import net.calrotia.demo.wallet.R;
import net.calrotia.demo.wallet.exception.HTTPException;
import net.calrotia.demo.wallet.http.HttpRequest;
import net.calrotia.demo.wallet.http.HttpResponseHandler;
import net.calrotia.demo.wallet.http.JsonData;
import net.calrotia.demo.wallet.util.AudioUtils;
import net.calrotia.demo.wallet.util.ErrorDialog;
import net.calrotia.lib.STPlayerSDK.STPlayer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class PosActivity extends Activity {
    private static final String TAG = "STRDemo";
    /**
     * Generated once per activity instance and sent with both the payment request and the cancel
     * request, so both refer to the same merchant.
     */
    private final String merchantId = UUID.randomUUID().toString();
    /**
     * catalyst code sonic sending player
     */
    private STPlayer catalystPlayer;
    /**
     * sonar sound effect
     */
    private MediaPlayer sonarSoundEffect;
    /**
     * payment complete sound effect
     */
    private MediaPlayer completeSoundEffect;
    /**
     * vibrator service
     */
    private Vibrator mVibrator;
    /**
     * main thread handler
     */
    private Handler mHandler;
    /**
     * web socket client
     */
    WebSocketClient mWebSocketClient;
    /**
     * merchant type from the payment server
     */
    private String merchantType;
    /**
     * hashed code from the payment server
     */
    private String hashedCode;
    /**
     * price number
     */
    private Double price;
    /**
     * number pad price text view
     */
    private EditText txtPrice = null;
    /**
     * number pad layout
     */
    private TableLayout inputTableLayout = null;
    /**
     * image layout
     */
    private LinearLayout imageLayout = null;
    /**
     * number pad button layout
     */
    private LinearLayout mainButtonLayout = null;
    /**
     * send button layout
     */
    private LinearLayout sendButtonLayout = null;
    /**
     * completed button layout
     */
    private LinearLayout completedButtonLayout = null;
    /**
     * sending image view
     */
    private ImageView imageSending = null;
    /**
     * paid view
     */
    private ImageView imagePaidComplete = null;
    /**
     * is app finished or the payment ended. (end of web socket reconnecting process)
     */
    private boolean isDestroy = false;
    /**
     * login user name
     */
    private String username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The username comes from the activity that opened this one and is only passed on by the
        // forward and backward buttons. The handler, sounds, vibrator and player are created after
        // initComponent, which only registers listeners that use them later.
        super.onCreate(savedInstanceState);
        username = getIntent().getStringExtra("username");
        // init each component
        initComponent();
        // main thread handle
        mHandler = new Handler(Looper.getMainLooper());
        // payment completed sound effect
        completeSoundEffect = MediaPlayer.create(this, R.raw.cash);
        // vibrate service
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // STPlayer init
        catalystPlayer = STPlayer.getInstance();
        Log.i(TAG, "STPlayer: " + catalystPlayer.getVersion());
    }

    @SuppressWarnings("deprecation")
    private void initComponent() {
        // layout init
        setContentView(R.layout.pos);
        // keep the screen on and turn it on
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        // fetch each component instance
        price = 0.0;
        // Price starts at 0.0 and shows as $0.00; the OK button below starts disabled at half
        // opacity until a digit makes the price nonzero.
        txtPrice = (EditText) findViewById(R.id.price);
        txtPrice.setText(getCurrencyString(price));
        inputTableLayout = (TableLayout) findViewById(R.id.inputTableLayout);
        imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
        mainButtonLayout = (LinearLayout) findViewById(R.id.mainButtonLayout);
        sendButtonLayout = (LinearLayout) findViewById(R.id.sendButtonLayout);
        completedButtonLayout = (LinearLayout) findViewById(R.id.completedButtonLayout);
        imageSending = (ImageView) findViewById(R.id.sending);
        imagePaidComplete = (ImageView) findViewById(R.id.paid_complete);
        // init number pad event listener
        initNumberPadUI();
        // ok button (payment start button)
        Button btnOk = (Button) findViewById(R.id.okButton);
        btnOk.setOnClickListener(sendButtonListener);
        setAlpha(btnOk, 0.5f);
        btnOk.setEnabled(false);
        // cancel button (payment cancel button)
        Button btnSendCancel = (Button) findViewById(R.id.sendCancelButton);
        btnSendCancel.setOnClickListener(cancelButtonListener);
        // close button
        Button btnClose = (Button) findViewById(R.id.closeButton);
        btnClose.setOnClickListener(closeButtonListener);

        // Forward and backward open MainActivity and PoliceActivity with the username and no
        // transition animation; this activity is not finished, so it stays on the back stack.
        findViewById(R.id.forwardBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PosActivity.this, MainActivity.class);
                intent.putExtra("username", username);
                startActivity(intent);
                overridePendingTransition(0,0);
            }
        });
        findViewById(R.id.backwardBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PosActivity.this, PoliceActivity.class);
                intent.putExtra("username", username);
                startActivity(intent);
                overridePendingTransition(0,0);
            }
        });
    }

    private void initNumberPadUI() {
        // The ten digit buttons share buttonListener, which takes the digit from the button's
        // label; double zero and clear have their own handlers.
        Button btnNum0 = (Button) findViewById(R.id.btn_num_0);
        btnNum0.setOnClickListener(buttonListener);
        Button btnNum1 = (Button) findViewById(R.id.btn_num_1);
        btnNum1.setOnClickListener(buttonListener);
        Button btnNum2 = (Button) findViewById(R.id.btn_num_2);
        btnNum2.setOnClickListener(buttonListener);
        Button btnNum3 = (Button) findViewById(R.id.btn_num_3);
        btnNum3.setOnClickListener(buttonListener);
        Button btnNum4 = (Button) findViewById(R.id.btn_num_4);
        btnNum4.setOnClickListener(buttonListener);
        Button btnNum5 = (Button) findViewById(R.id.btn_num_5);
        btnNum5.setOnClickListener(buttonListener);
        Button btnNum6 = (Button) findViewById(R.id.btn_num_6);
        btnNum6.setOnClickListener(buttonListener);
        Button btnNum7 = (Button) findViewById(R.id.btn_num_7);
        btnNum7.setOnClickListener(buttonListener);
        Button btnNum8 = (Button) findViewById(R.id.btn_num_8);
        btnNum8.setOnClickListener(buttonListener);
        Button btnNum9 = (Button) findViewById(R.id.btn_num_9);
        btnNum9.setOnClickListener(buttonListener);
        Button btnNumDoubleZero = (Button) findViewById(R.id.btn_double_zero);
        btnNumDoubleZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doubleZero();
            }
        });
        Button btnNumClear = (Button) findViewById(R.id.btn_clear);
        btnNumClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearNumber();
            }
        });
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) PosActivity.this.findViewById(R.id.okButton);
            Button tappedBtn = (Button) v;
            // Requires each digit button's label to be a plain integer, since the label text is
            // parsed to get the digit.
            int num = Integer.parseInt(tappedBtn.getText().toString());
            addNumber(num);
            // Pressing 0 on $0.00 keeps the price at 0.0 and returns here, so OK stays disabled.
            // Once enabled, OK stays so until clearNumber or the payment flow disables it.
            if (price == 0) {
                return;
            }
            btn.setEnabled(true);
            setAlpha(btn, 1.0f);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with recoveryVolume in onPause, so each visible period of the screen is bracketed
        // by one snapshot and one recovery.
        AudioUtils.instance.snapshotVolume(
                (AudioManager) getSystemService(Context.AUDIO_SERVICE),
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A non-null sonar means a payment is sounding (created in onOpen, nulled by clearSound),
        // so leaving the screen then also sends a cancel request to the server.
        if (sonarSoundEffect != null) {
            cancel();
        }
        AudioUtils.instance.recoveryVolume(
                (AudioManager) getSystemService(Context.AUDIO_SERVICE),
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must come before close, because onClose reads this flag and would otherwise start a
        // reconnect thread after the activity is gone.
        isDestroy = true;
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        // This player is created once in onCreate and reused for every completed payment, so it is
        // released only here.
        completeSoundEffect.release();
    }

    private View.OnClickListener sendButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // progress bar
            final ProgressDialog dialog = new ProgressDialog(PosActivity.this);
            // The dialog cannot be cancelled by the user and is dismissed in both the success and
            // the failure callback.
            dialog.setMessage("Preparing...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            // REST API
            HttpRequest request = new HttpRequest();
            // request payment information
            request.paymentRequest(merchantId, price,
                    new HttpResponseHandler() {
                        @Override
                        public void success(JsonData response) {
                            dialog.dismiss();
                            // A result other than "ok" shows the server's message and leaves the
                            // number pad in place with OK still enabled.
                            if (!("ok".equals(response.getString("result")))) {
                                ErrorDialog.show(PosActivity.this, response.getString("message"));
                                return;
                            }
                            // server response is "ok"
                            // read payment information and web socket url
                            merchantType = response.getString("merchantType");
                            hashedCode = response.getString("hashedCode");
                            final String catalystCode = response.getString("catalystCode");
                            final String webSocketURL = response.getString("webSocketURL");
                            // The view switch and socket connect run on the main looper. The
                            // sending buttons' visibility set here is what onMessage later checks
                            // to know a payment is still in progress.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    inputTableLayout.setVisibility(View.GONE);
                                    mainButtonLayout.setVisibility(View.GONE);
                                    imageLayout.setVisibility(View.VISIBLE);
                                    sendButtonLayout.setVisibility(View.VISIBLE);
                                    // add alpha to ok button for sending view
                                    Button btn = (Button) findViewById(R.id.okButton);
                                    btn.setEnabled(false);
                                    setAlpha(btn, 0.5f);
                                    // connect web socket
                                    connectWebSocket(webSocketURL, catalystCode);
                                }
                            });
                        }
                        @Override
                        public void failed(Exception e) {
                            dialog.dismiss();
                            // A NullPointerException gets a fixed message and an HTTPException
                            // shows its own message; any other exception is only logged, so the
                            // user sees just the dismissed dialog.
                            if (e instanceof NullPointerException) {
                                ErrorDialog.show(PosActivity.this, "Can't play catalyst code.");
                                return;
                            }
                            if (e instanceof HTTPException) {
                                ErrorDialog.show(PosActivity.this, e.getMessage());
                                Log.d(TAG, "error = " + e.getMessage());
                                return;
                            }
                            Log.d(TAG, "error = " + e.getMessage());
                        }
                    });
        }
    };

    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancel();
        }
    };

    private View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pressed from the completed view; viewInit resets the price and returns to the number
            // pad.
            viewInit();
        }
    };

    private void cancel() {
        // Uses the IDs stored by the payment request; it is called from the cancel button and from
        // onPause while the sonar plays.
        HttpRequest request = new HttpRequest();
        request.paymentCancel(merchantId,
                merchantType,
                hashedCode,
                new HttpResponseHandler() {
                    @Override
                    public void success(JsonData response) {
                        // With result "ok", status "cancel" resets the pad and "complete" means
                        // the payment finished first, so the completed view is shown; any other
                        // status changes nothing.
                        if ("ok".equals(response.getString("result"))) {
                            final String status = response.getString("status");
                            if ("cancel".equals(status)) {
                                viewInit();
                                ErrorDialog.show(PosActivity.this, "Payment canceled.");
                            } else if ("complete".equals(status)) {
                                viewComplete();
                            }
                        }else {
                            ErrorDialog.show(PosActivity.this, response.getString("message"));
                        }
                    }

                    @Override
                    public void failed(Exception e) {
                        // An HTTPException also resets the pad, a URISyntaxException is only
                        // logged, and any other exception is ignored, leaving the sending view as
                        // it was.
                        if (e instanceof HTTPException) {
                            viewInit();
                            ErrorDialog.show(PosActivity.this, e.getMessage());
                            Log.d(TAG, "error = " + e.getMessage());
                        } else if (e instanceof URISyntaxException) {
                            Log.d(TAG, "error = " + e.getMessage());
                        }
                    }
                });
    }

    private void connectWebSocket(String wsUrl, final String catalystCode) {
        try {
            // Cleared here so the new client reconnects after unexpected closes until viewInit,
            // viewComplete or onDestroy sets it again.
            isDestroy = false;
            // If the URL is malformed, the URI constructor throws before assignment, so
            // mWebSocketClient keeps its earlier value and only a stack trace is printed.
            mWebSocketClient = new WebSocketClient(new URI(wsUrl)) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.i(TAG, "Web socket opened");
                    // The sonar and the catalyst code start only once the socket is open, and they
                    // start again on every successful reconnect, after the earlier sonar stops.
                    clearSound();
                    sonarSoundEffect = MediaPlayer.create(PosActivity.this, R.raw.sonar);
                    sonarSoundEffect.setLooping(true);
                    sonarSoundEffect.start();
                    catalystPlayer.play(catalystCode);
                }

                @Override
                public void onMessage(String msg) {
                    Log.d(TAG, "Web socket message arrived: " + msg);
                    // Any message containing "get" is handled first and returns, so it never
                    // reaches the status checks. It stops the sounds and hides the sending image
                    // but keeps the socket and cancel button, leaving the payment open.
                    if (msg.contains("get")) {
                        clearSound();
                        mVibrator.vibrate(300);
                        ErrorDialog.show(PosActivity.this, "Arrival information.");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageSending.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }
                    // Status messages act only while the sending buttons are visible, so one
                    // arriving after the screen has reset or completed is ignored.
                    if("complete".equals(msg) && sendButtonLayout.getVisibility() == View.VISIBLE) {
                        viewComplete();
                    } else if ("cancel".equals(msg) && sendButtonLayout.getVisibility() == View.VISIBLE) {
                        viewInit();
                        ErrorDialog.show(PosActivity.this, "Payment canceled.");
                    } else if("timeout".equals(msg) && sendButtonLayout.getVisibility() == View.VISIBLE) {
                        viewInit();
                        ErrorDialog.show(PosActivity.this, "Payment timeout.");
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.i(TAG, "Web socket closed: " + reason);
                    // Closes started by viewInit, viewComplete or onDestroy see isDestroy already
                    // true and stop here; any other close starts a new connection attempt.
                    if (!isDestroy) {
                        // reconnect() renews the used client, off the socket's own thread.
                        new Thread(this::reconnect).start();
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Errors are only logged; recovery happens through onClose.
                    Log.i(TAG, "Web socket error " + e.getMessage());
                }
            };
            mWebSocketClient.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void viewInit() {
        // Returns the screen to the number pad. The price is zeroed, so OK, left disabled by the
        // payment flow, stays off until a nonzero digit.
        price = 0.0;
        clearSound();
        // Set before close so onClose does not reconnect.
        isDestroy = true;
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                txtPrice.setText(getCurrencyString(0.0));
                imageLayout.setVisibility(View.GONE);
                sendButtonLayout.setVisibility(View.GONE);
                completedButtonLayout.setVisibility(View.GONE);
                inputTableLayout.setVisibility(View.VISIBLE);
                mainButtonLayout.setVisibility(View.VISIBLE);
                // The sending image is shown again here after onMessage's "get" or viewComplete
                // hid it, so the next payment starts with it visible.
                imageSending.setVisibility(View.VISIBLE);
                imagePaidComplete.setVisibility(View.GONE);
            }
        });
    }

    private void viewComplete() {
        // Ends a paid payment without resetting the price; the close button's viewInit does that
        // later.
        clearSound();
        // Set before close so onClose does not reconnect.
        isDestroy = true;
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        // Plays the single cash sound player created in onCreate, then shows the completed buttons
        // and the paid image and vibrates for 300 ms.
        completeSoundEffect.start();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                sendButtonLayout.setVisibility(View.GONE);
                completedButtonLayout.setVisibility(View.VISIBLE);
                imageSending.setVisibility(View.GONE);
                imagePaidComplete.setVisibility(View.VISIBLE);
            }
        });
        mVibrator.vibrate(300);
    }

    public void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public void addNumber(int num) {
        // Shifts the new digit in as the last cent, equal to price*10 + num/100. Example: $0.05
        // then 3 gives (50+3)/100 = 0.53, then 7 gives (530+7)/100 = 5.37. At 10000 or more the
        // digit is dropped, but the display still refreshes and the sounds stop.
        if (price< 10000) {
            price = (price*1000+num)/100;
        }
        txtPrice.setText(getCurrencyString(price));
        clearSound();
    }

    private String getCurrencyString(Double value) {
        // Formats as US dollars with two decimal places, e.g. 5.37 becomes "$5.37".
        NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.US);
        return cf.format(value);
    }

    public void clearNumber() {
        // Disables OK as well, since the zero price it sets would otherwise remain sendable.
        Button btn = (Button) PosActivity.this.findViewById(R.id.okButton);
        btn.setEnabled(false);
        price = 0.0;
        setAlpha(btn, 0.5f);
        txtPrice.setText(getCurrencyString(price));
        clearSound();
    }

    public void doubleZero() {
        // Appends two zeros by multiplying by 100, only below 1000 so the result stays under
        // 100000: 5.37 becomes 537.00, while 1200 is left unchanged. It never changes OK, because
        // a nonzero price was already enabled by a digit.
        if (price < 1000) {
            price = price*100;
            txtPrice.setText(getCurrencyString(price));
        }
        clearSound();
    }

    private void clearSound() {
        // Stops the catalyst code and releases the sonar, nulling it; that null is what onPause
        // and the next onOpen rely on to know no sonar is active.
        catalystPlayer.stop();
        if (sonarSoundEffect != null) {
            sonarSoundEffect.stop();
            sonarSoundEffect.release();
            sonarSoundEffect = null;
        }
    }
}
