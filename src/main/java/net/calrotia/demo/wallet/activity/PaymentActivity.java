/*
 * Shows a payment card for a purchase described by the launching intent's "json" bundle and lets
 * the user confirm or cancel it. onCreate reads the merchant and price fields, builds the view
 * with a slide-down animation, and opens a WebSocket to the given URL so the server can abort the
 * screen with a "cancel" or "close" message. The confirm button, the cancel button, the back key
 * and socket messages all end in finishWindow, which slides the card up on the main thread and
 * then finishes. The isDestroy flag, set in onDestroy, stops the socket from reconnecting once the
 * activity is gone.
 */
package net.calrotia.demo.wallet.activity;

import android.app.Activity;
import android.content.Context;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;

import net.calrotia.demo.wallet.R;
import net.calrotia.demo.wallet.exception.HTTPException;
import net.calrotia.demo.wallet.http.HttpRequest;
import net.calrotia.demo.wallet.http.HttpResponseHandler;
import net.calrotia.demo.wallet.http.JsonData;
import net.calrotia.demo.wallet.ui.animation.MVAccelerateDecelerateInterpolator;
import net.calrotia.demo.wallet.util.ErrorDialog;
import net.calrotia.demo.wallet.util.Screen;
import net.calrotia.demo.wallet.util.StringUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Payment
 */
public class PaymentActivity extends Activity {
	private static final String TAG = "STRDemo";
    
	// Notifier
	private Vibrator mVibrator;
	/**
	 * Root view of the layout; its background turns black when the slide-down animation ends.
	 */
	private LinearLayout screen = null;

	// Layout
	private LinearLayout card_layout, match_layout, title_layout, items_layout, btn_layout, paid_layout;
	private ImageView resultImage;
	private TextView txtPrice;
	private Handler mHandler;

	// Web Socket
	private WebSocketClient mWebSocketClient;
	/**
	 * Written in onDestroy on the UI thread and read in the socket's onClose callback to decide
	 * whether to reconnect.
	 */
	private boolean isDestroy = false;
	
	// Data
	private String merchantName;
	private String unit;
	private String format;
	/**
	 * Passed with unit and format to StringUtils.getCurrencyString for the price label.
	 */
	private Double price;
	private String merchantId;
	/**
	 * The value "web" turns on the five-image match row, both when it is built and when it is
	 * shown.
	 */
	private String merchantType;
	/**
	 * For "web" merchants this is read as five two-character pairs, so it must hold at least 10
	 * characters or initComponent throws StringIndexOutOfBoundsException.
	 */
	private String matchingCode;
	
	// Sound 
	private MediaPlayer billSoundEffect;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bound to the main looper so code on other threads, such as the WebSocket callbacks, can
		// queue view changes on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
		// Created once, played only after a confirmed payment, and released in onDestroy.
		billSoundEffect = MediaPlayer.create(this, R.raw.cash_bill);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("json");
		JsonData json = new JsonData(bundle);

		Log.d(TAG, "username: " + intent.getStringExtra("username" ));
		
		unit = json.getString("unit");
		format = json.getString("format");
		// A price string that is not a number makes onCreate throw NumberFormatException.
		price = Double.parseDouble(json.getString("price"));
		merchantId = json.getString("merchantId");
		merchantName = json.getString("merchantName");
		merchantType = json.getString("merchantType");
		matchingCode = json.getString("matchingCode");
		
		// Must run after the fields above are set, because it reads merchantType, matchingCode,
		// unit, format and price.
		initComponent();
		connectWebSocketServer(json.getString("webSocketURL"));
		
    	MediaPlayer receiveSoundEffect = MediaPlayer.create(this,R.raw.barcode);
    	// This player is local and not kept, so it releases itself when the sound ends.
    	receiveSoundEffect.setOnCompletionListener(MediaPlayer::release);
    	receiveSoundEffect.start();
    	mVibrator.vibrate(150);
	}

	/**
	 * Closes the window right after sending the dismiss request, without waiting; the response
	 * only adds a vibration and a dialog, and failures other than HTTPException are just logged.
	 */
	private void paymentDismiss() {
		new HttpRequest().paymentDismiss(merchantId, merchantType, new HttpResponseHandler() {
			public void success(JsonData json) {
				mVibrator.vibrate(300);
				ErrorDialog.show(PaymentActivity.this, "Payment Canceled."); 
			}

			public void failed(Exception e) {
				if (e instanceof HTTPException) {
					mVibrator.vibrate(300);
					ErrorDialog.show(PaymentActivity.this, e.getMessage());
					Log.d(TAG, "error = " + e.getMessage());
				} else {
					Log.d(TAG, "error = " + e.getMessage());
				}
			}
		});

		finishWindow();
	}

	/**
	 * On a "result" of "ok" it shows the completion image and finishes once the bill sound ends;
	 * any other result shows the server's "message", and every failure path also closes the
	 * window.
	 */
	private void paymentConfirm() {
		new HttpRequest().paymentConfirm(merchantId, merchantType, new HttpResponseHandler() {
			public void success(JsonData json) {
				if ("ok".equals(json.getString("result"))) {
					mHandler.post(new Runnable() {
						public void run() {
							findViewById(R.id.loading).setVisibility(View.GONE);
							resultImage.setVisibility(View.VISIBLE);

							// Finishing waits for the sound to end, so the completion image stays
							// visible for the length of the sound.
							billSoundEffect.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									finishWindow();
								}
							});
							billSoundEffect.start();
						}
					});
				} else {
					ErrorDialog.show(PaymentActivity.this, json.getString("message")); 
					finishWindow();
				}
			}

			public void failed(Exception e) {
				if (e instanceof HTTPException) {
					mVibrator.vibrate(300);
					ErrorDialog.show(PaymentActivity.this, e.getMessage());
					Log.d(TAG, "error = " + e.getMessage());
					finishWindow();
				} else {
					Log.d(TAG, "error = " + e.getMessage());
					finishWindow();
				}
			}
		});	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Set before closing the socket so the onClose that close() triggers does not start a
		// reconnect.
		isDestroy = true;
		
		if (mWebSocketClient != null) {
			mWebSocketClient.close();
		}
		billSoundEffect.release();
	}

	/**
	 * Posted to the main handler so it can be called from any thread. At the start of the slide-up
	 * it hides the card's contents so only the empty card moves; at the end it hides the card and
	 * finishes.
	 */
	private void finishWindow() {
		mHandler.post(new Runnable() {
			public void run() {
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup);
				animation.setInterpolator(new MVAccelerateDecelerateInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						txtPrice.setVisibility(View.INVISIBLE);
						paid_layout.setVisibility(View.INVISIBLE);
						resultImage.setVisibility(View.INVISIBLE);
						items_layout.setVisibility(View.INVISIBLE);
						btn_layout.setVisibility(View.INVISIBLE);
						title_layout.setVisibility(View.INVISIBLE);
						match_layout.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						card_layout.setVisibility(View.INVISIBLE);

						finish();
						// The slide-up has already played, so the system's own exit transition is
						// turned off.
						overridePendingTransition(0, 0);
					}
				});
				card_layout.startAnimation(animation);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}

		
	/**
	 * The back key sends the dismiss request and closes the card; every key, including back, is
	 * reported as unhandled by returning false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			paymentDismiss();
		}

		return false;
	}
	
	private void initComponent() {
		setContentView(R.layout.pay_check);

		// Lets the card appear over the lock screen, wake the display and keep it on while the
		// payment is pending.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		screen = (LinearLayout) findViewById(R.id.screen);
		card_layout = (LinearLayout) findViewById(R.id.card_layout);
		match_layout = (LinearLayout) findViewById(R.id.match_layout);
		title_layout = (LinearLayout) findViewById(R.id.title_layout);
		items_layout = (LinearLayout) findViewById(R.id.items_layout);
		btn_layout = (LinearLayout) findViewById(R.id.btn_layout);
		paid_layout = (LinearLayout) findViewById(R.id.paid);

		// The completion image starts hidden; paymentConfirm shows it once the server answers
		// "ok".
		findViewById(R.id.registration_image).setVisibility(View.GONE);
		findViewById(R.id.authentication_image).setVisibility(View.GONE);
		findViewById(R.id.transaction_complete_image).setVisibility(View.GONE);
		resultImage = (ImageView) findViewById(R.id.transaction_complete_image);

		txtPrice = (TextView) findViewById(R.id.price);

		// The title, buttons and price stay hidden until this slide-down ends, when onAnimationEnd
		// reveals them.
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidedown);
		animation.setInterpolator(new MVAccelerateDecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a) {
			}

			public void onAnimationRepeat(Animation a) {
			}

			public void onAnimationEnd(Animation a) {
				screen.setBackgroundColor(Color.BLACK);
				title_layout.setVisibility(View.VISIBLE);
				btn_layout.setVisibility(View.VISIBLE);
				txtPrice.setVisibility(View.VISIBLE);
				
				if ("web".equals(merchantType)) {
					match_layout.setVisibility(View.VISIBLE);
				}
			}
		});
		card_layout.startAnimation(animation);
		
		// Each pair of the code picks one image by name; for example "0123456789" gives the names
		// auth_01, auth_23, auth_45, auth_67 and auth_89.
		if ("web".equals(merchantType)) {
			ImageView auth_00 = (ImageView) findViewById(R.id.auth_00);
			ImageView auth_01 = (ImageView) findViewById(R.id.auth_01);
			ImageView auth_02 = (ImageView) findViewById(R.id.auth_02);
			ImageView auth_03 = (ImageView) findViewById(R.id.auth_03);
			ImageView auth_04 = (ImageView) findViewById(R.id.auth_04);
		
			auth_00.setImageResource(Screen.getFlagResource(getApplicationContext(), "auth_" + matchingCode.substring(0,2)));
			auth_01.setImageResource(Screen.getFlagResource(getApplicationContext(), "auth_" + matchingCode.substring(2,4)));
			auth_02.setImageResource(Screen.getFlagResource(getApplicationContext(), "auth_" + matchingCode.substring(4,6)));
			auth_03.setImageResource(Screen.getFlagResource(getApplicationContext(), "auth_" + matchingCode.substring(6,8)));
			auth_04.setImageResource(Screen.getFlagResource(getApplicationContext(), "auth_" + matchingCode.substring(8,10)));
		}

		((ImageButton) findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The switch to the paid view is queued on the main looper, while paymentConfirm
				// below sends its request at once.
				mHandler.post(new Runnable() {
					public void run() {
						items_layout.setVisibility(View.GONE);
						btn_layout.setVisibility(View.INVISIBLE);
						paid_layout.setVisibility(View.VISIBLE);
						if ("web".equals(merchantType)) {
							match_layout.setVisibility(View.GONE);
						}
					}
				});

				paymentConfirm();
			}
		});

		((ImageButton) findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				paymentDismiss();
			}
		});
		
		((TextView)findViewById(R.id.title)).setText(merchantName);
		// Price text is built from unit, format and the parsed price as read in onCreate.
		txtPrice.setText(StringUtils.getCurrencyString(unit, format, price));
	}

	/**
	 * If the URL does not parse, the stack trace is printed and mWebSocketClient stays null, which
	 * onDestroy checks before closing.
	 */
	private void connectWebSocketServer(String webSocketURL) {
		URI uri;
		try {
			uri = new URI(webSocketURL);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}

		mWebSocketClient = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake serverHandshake) {
				Log.i(TAG, "Web socket opened");
			}

			@Override
			public void onMessage(String message) {
				Log.d(TAG, "Web socket message arrived : " + message);

				// "cancel" and "close" are handled alike; any other message is only logged.
				if ("cancel".equals(message) || "close".equals(message)) {
					ErrorDialog.show(PaymentActivity.this, "Payment Canceled."); 
					mVibrator.vibrate(300);
					mHandler.post(new Runnable() {
						public void run() {
							finishWindow();
						}
					});
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				Log.i(TAG, "Web socket closed " + reason);
				
				// Any close, by the server or by a network error, triggers a reconnect until
				// onDestroy has run.
				if (isDestroy == false) {
					// reconnect() renews the used client, off the socket's own thread.
					new Thread(this::reconnect).start();
				}
			}

			@Override
			public void onError(Exception e) {
				Log.i(TAG, "Web socket error " + e.getMessage());
			}
		};
		// Java-WebSocket's connect() returns at once and runs the connection on its own thread, so
		// the callbacks above arrive off the UI thread.
		mWebSocketClient.connect();
	}
}
