/*
 * Runs the customer side of a remittance, opened with a "json" bundle that supplies the requester
 * name, transaction and customer ids, and a WebSocket URL. On creation the card slides down, a
 * receive sound plays, the phone vibrates, and a socket listens for "cancel" or "close". OK opens
 * RemittanceDialog, whose confirm handler sends remittanceConfirm with the dialog's unit, format
 * and price. On success it shows the completion layout and plays the bill sound, and the screen
 * closes when the sound ends. The cancel button and the back key send remittanceDismiss.
 * finishWindow slides the card up, sets isDestroy and closes the socket as the animation starts,
 * and finishes when it ends.
 */
package net.calrotia.demo.wallet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import net.calrotia.demo.wallet.ui.dialogs.RemittanceDialog;
import net.calrotia.demo.wallet.util.ErrorDialog;
import net.calrotia.demo.wallet.util.StringUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * お客さんがクレジットカードを選択して、送金情報が入っているカタリストを読み込んだ時に
 * ここが呼び出される
 *
 * 送金を終了するか、キャンセルをする
 */
public class RemittanceResponseActivity extends Activity{

    private static final String TAG = "STRDemo";

    // レイアウターのパーツ
	private LinearLayout card_layout;
	/**
	 * All these layouts are assigned in initComponent and toggled between GONE, VISIBLE and
	 * INVISIBLE to step the card through its states.
	 */
	private LinearLayout btn_layout;
	private LinearLayout title_layout;
	private LinearLayout username_layout;
	private LinearLayout username2_layout;
	private LinearLayout price_layout;
	private LinearLayout loading_layout;
	private LinearLayout complete_layout;

	// 送金を呼び起こすダイアログ
	private RemittanceDialog remittanceDialog;

	// 送金完了の効果音
	private MediaPlayer billSoundEffect;

	private Handler mHandler;
	/**
	 * Shown when the dialog's confirm is clicked, hidden once the loading layout appears, and
	 * dismissed in onPause and onDestroy.
	 */
	private ProgressDialog dialog;
    // Web socket connection
    private WebSocketClient mWebSocketClient;
    /**
     * Read from the intent's json; transactionId and customerId identify this customer in both
     * confirm and dismiss requests.
     */
    private String requestName = null;
    private String transactionId = null;
    private String customerId = null;
    /**
     * Set when finishWindow's animation starts and in onDestroy; while false, onClose reconnects.
     */
    private boolean isDestroy = false;

    // バイブレーター
    private Vibrator mVibrator;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Main-looper handler so socket and HTTP callbacks can change views.
		mHandler = new Handler(Looper.getMainLooper());
		//ProgressDialogの設定（iPhoneに当てはめたらActivityIndicator）
		dialog = new ProgressDialog(this);
		// Configured here but shown only when the confirm listener in initComponent runs.
		dialog.setMessage("Preparing...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);

		//カイチンの音を読み込む
		billSoundEffect = MediaPlayer.create(this, R.raw.cash_bill );

		// ひとつ前のIntentから送金を呼び起こすのに必要な情報を引き出す
		Intent intent = getIntent();
		// The intent must carry a Bundle under "json"; JsonData reads every field below from it.
		Bundle bundle = intent.getBundleExtra("json");
		JsonData json = new JsonData(bundle);
        Log.d(TAG,"username: "+intent.getStringExtra("username"));
		// Read before initComponent, which writes requestName into both username views.
		requestName = json.getString("requestName");
		transactionId = json.getString("transactionId");
        customerId = json.getString("customerId");

		// 画面を表示する
		initComponent();

        String webSocketURL = json.getString("webSocketURL");
        // The socket opens after the layout exists, because its callbacks reach finishWindow and
        // the layouts.
        connectWebSocket(webSocketURL);

		// ノティフィケーション
		MediaPlayer receiveSoundEffect = MediaPlayer.create(this, R.raw.barcode );
		// Played once, to signal that a request has arrived, and released when done.
		receiveSoundEffect.setOnCompletionListener(MediaPlayer::release);
		// The completion listener releases this local player after one play; billSoundEffect is
		// kept and released in onDestroy.
		receiveSoundEffect.start();

		// 振動
        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// A single 150 ms pulse when the request arrives.
		if (mVibrator != null) {
			mVibrator.vibrate(150 /* ms */);
		}

	}

	/**
	 * 対面販売で、加盟店が送金金額を設定した時に流れるメソッド

	 * @param unit
	 * @param format
	 * @param price
	 */
	private void remittanceConfirm(String unit, String format, Double price) {
		// The layout is switched through a posted runnable, then the confirm request is sent; the
		// two are not ordered against each other.
		HttpRequest request = new HttpRequest();

        // ローディング画面をキックオフ
		mHandler.post(new Runnable() {
			public void run() {
		        String priceValue = StringUtils.getCurrencyString(unit, format, price);
                TextView txtPrice = (TextView) findViewById(R.id.price);
                txtPrice.setText(priceValue);
                username2_layout.setVisibility(View.VISIBLE);
				price_layout.setVisibility(View.VISIBLE);
				loading_layout.setVisibility(View.VISIBLE);
				// hide rather than dismiss; onPause and onDestroy still dismiss it if showing.
				dialog.hide();
			}
        });

		// Remittanceを終了
		request.remittanceConfirm(transactionId, customerId, price, new HttpResponseHandler() {
            @Override
            public void success(JsonData json) {
                // On "ok" the completion listener is set before start, so finishWindow runs once
                // the bill sound ends; any other result shows the message and leaves the screen
                // open.
                if ("ok".equals(json.getString("result"))) {
					// カイチンの音と画面のアニメーションを発動
					mHandler.post(new Runnable() {
						public void run() {
							loading_layout.setVisibility(View.GONE);
							complete_layout.setVisibility(View.VISIBLE);
						}
					});

					billSoundEffect.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							finishWindow();
						}
					});
					billSoundEffect.start();
                } else {
                    ErrorDialog.show(RemittanceResponseActivity.this, json.getString("message"));
                }

            }
            @Override
            public void failed(Exception ex) {
                // Only an HTTPException closes the screen; any other exception is logged and the
                // loading layout stays visible.
                if (ex instanceof HTTPException) {
                    // Vibrate
					mVibrator.vibrate(300);
					ErrorDialog.show(RemittanceResponseActivity.this, ex.getMessage());
                    finishWindow();
                    Log.d(TAG,"error = "+ex.getMessage());
                }else{
                    Log.d(TAG,"error = "+ex.getMessage());
                }
            }
        });
	}

	/**
	 * 対面販売で、お客さんがバックボタンを押して、取引をキャンセルした時に流れるメソッド.
	 */
	private void remittanceDismiss() {
		// Remittanceを終了
		HttpRequest request = new HttpRequest();
		// Reports the customer's dismissal for this transaction and customer.
		request.remittanceDismiss(transactionId, customerId, new HttpResponseHandler() {
			@Override
			public void success(JsonData json) {
				// On "ok" it vibrates, shows a fixed message and closes; otherwise it shows the
				// server's message and the card stays.
				if ("ok".equals(json.getString("result"))) {
					// Vibrate
					mVibrator.vibrate(300);
					ErrorDialog.show(RemittanceResponseActivity.this, "Remittance is dismissed.");
					finishWindow();
				}else{
                    ErrorDialog.show(RemittanceResponseActivity.this, json.getString("message"));
                }
			}
			@Override
			public void failed(Exception ex) {
				if (ex instanceof HTTPException) {
					// Vibrate
					mVibrator.vibrate(300);
					ErrorDialog.show(RemittanceResponseActivity.this, ex.getMessage());
					finishWindow();
					Log.d(TAG, "error = " + ex.getMessage());
				} else {
					Log.d(TAG, "error = " + ex.getMessage());
				}
			}
		});
	}

    /**
     * Web Socketに接続し、キャンセル・クローズの通知を待つメソッド
     * @param url
     */
    private void connectWebSocket(String url) {
        URI uri;
        try {
            uri = new URI(url);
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
            public void onMessage(final String message) {
                Log.d(TAG, "Web socket message arrived : " + message);
                // Only the exact texts "cancel" and "close" act; anything else is logged only.
                // This runs on the socket thread, and finishWindow posts its own work.
                if ("cancel".equals(message) || "close".equals(message)) {
					// Vibrate
					mVibrator.vibrate(300);
					ErrorDialog.show(RemittanceResponseActivity.this, "Remittance canceled.");
					finishWindow();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG, "Web socket closed " + reason);
                // Reconnects unless finishWindow or onDestroy has already set isDestroy.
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
	 * アクティビティを終了する時に呼び起こすメソッド
	 */
	private void finishWindow(){
		// Posted so it can be called from HTTP, sound-completion or socket threads.
		mHandler.post(new Runnable(){
			public void run(){
				// アニメーション開始
				Animation slideup
				= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slideup);
				slideup.setInterpolator(new MVAccelerateDecelerateInterpolator());
				slideup.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) {
						// The card is hidden after the slide-up, so nothing flashes before finish.
						card_layout.setVisibility(View.INVISIBLE);
						finish();
						//Disable transition
						overridePendingTransition(0,0);
					}
					@Override
					public void onAnimationRepeat(Animation animation){}
					@Override
					public void onAnimationStart(Animation animation){
		                // Set before close, so the onClose this triggers does not reconnect.
		                isDestroy = true;

						if (mWebSocketClient != null) {
							mWebSocketClient.close();
						}

						title_layout.setVisibility(View.GONE);
						username_layout.setVisibility(View.GONE);
						username2_layout.setVisibility(View.GONE);
						price_layout.setVisibility(View.GONE);
						complete_layout.setVisibility(View.GONE);
						btn_layout.setVisibility(View.INVISIBLE);
					}
				});
				// finish happens in onAnimationEnd, so the activity lives until the slide-up
				// completes.
				card_layout.startAnimation(slideup);
			}
		});
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るボタン
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Any key press, back or not, returns false without calling the superclass.
			remittanceDismiss();
        }
        return false;
    }

	@Override
	protected void onPause() {
		super.onPause();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Disable animation
		overridePendingTransition (0, 0);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		isDestroy = true;
		if (mWebSocketClient != null) {
			mWebSocketClient.close();
		}
		// Releases the bill sound player created in onCreate.
		billSoundEffect.release();
	}

	/**
	 * 画面の設定
	 */
	private void initComponent(){
		setContentView(R.layout.remittance_response);

		// 画面点灯・ロック画面上での表示の設定
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// アニメーションパーツをインスタンス化
		card_layout = (LinearLayout)findViewById(R.id.card_layout);
		btn_layout = (LinearLayout)findViewById(R.id.btn_layout);
		loading_layout = (LinearLayout)findViewById(R.id.loading_layout);
		complete_layout = (LinearLayout)findViewById(R.id.complete_layout);
		title_layout = (LinearLayout)findViewById(R.id.title_layout);
		username_layout = (LinearLayout)findViewById(R.id.username_layout);
		username2_layout = (LinearLayout)findViewById(R.id.username2_layout);
		price_layout = (LinearLayout)findViewById(R.id.price_layout);

		// 送金ダイアログの準備
		remittanceDialog = new RemittanceDialog(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remittanceDialog.dismiss();
				dialog.show();
				remittanceConfirm(remittanceDialog.getUnit(), remittanceDialog.getFormat(), remittanceDialog.getPrice());
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remittanceDialog.dismiss();
				title_layout.setVisibility(View.VISIBLE);
				username_layout.setVisibility(View.VISIBLE);
				btn_layout.setVisibility(View.VISIBLE);
			}
		});


		// ユーザー名
		TextView username = (TextView)findViewById(R.id.username);
		username.setText(requestName);
		TextView username2 = (TextView)findViewById(R.id.username2);
		username2.setText(requestName);
		// アニメーション
		Animation slidedown
		= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slidedown);
		// The title, username and buttons are made visible when the slide-down ends.
		slidedown.setInterpolator(new MVAccelerateDecelerateInterpolator());
		slidedown.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				title_layout.setVisibility(View.VISIBLE);
				username_layout.setVisibility(View.VISIBLE);
				btn_layout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation){}
			@Override
			public void onAnimationStart(Animation animation){}
		});
		card_layout.startAnimation(slidedown);

		// OKボタン
		ImageButton okButton = (ImageButton)findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opening the dialog hides the title and username, and makes the buttons invisible
				// while it is shown.
				mHandler.post(new Runnable(){
					public void run(){
						remittanceDialog.show();
						title_layout.setVisibility(View.GONE);
						username_layout.setVisibility(View.GONE);
						btn_layout.setVisibility(View.INVISIBLE);
					}
				});

			}
		});

		// キャンセルボタン
		ImageButton cancelButton = (ImageButton)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Takes the same path as the back key.
				remittanceDismiss();
			}
		});
	}
}
