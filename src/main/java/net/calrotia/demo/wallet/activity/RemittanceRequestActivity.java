/*
 * Runs the merchant side of a remittance: it asks the server for a transaction using the username
 * from the intent, then opens a WebSocket to the returned URL. Once the socket is open it loops a
 * sonar sound and plays the returned catalyst code. Colon-separated socket messages add customers,
 * add paid amounts to a running total, or remove customers from the list adapter, and every view
 * change is posted to the main-thread Handler. The close button stops sound, rejects customers
 * with no positive amount, then closes the socket and finishes. isDestroy is the shared flag that
 * stops onClose from reconnecting.
 */
package net.calrotia.demo.wallet.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ListView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import net.calrotia.demo.wallet.R;
import net.calrotia.demo.wallet.exception.HTTPException;
import net.calrotia.demo.wallet.http.HttpRequest;
import net.calrotia.demo.wallet.http.HttpResponseHandler;
import net.calrotia.demo.wallet.http.JsonData;
import net.calrotia.demo.wallet.ui.adapters.Customer;
import net.calrotia.demo.wallet.ui.adapters.RemittanceClientAdapter;
import net.calrotia.demo.wallet.util.AudioUtils;
import net.calrotia.demo.wallet.util.ErrorDialog;
import net.calrotia.demo.wallet.util.StringUtils;
import net.calrotia.lib.STPlayerSDK.STPlayer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 商店側から送金リクエストを出し、カタリストコードを再生するアクティビティ
 * 商店(販売、飲食店など)からMerchantアプリ(このアプリ）を使って送金リクエスト
 * ユーザーは自身のアプリを使って商店が表示するカタリストのコードを読み込む
 *
 */
public class RemittanceRequestActivity extends Activity {
	private static final String TAG = "STRDemo";
	/**
	 * The same unit and format go both to the adapter and to StringUtils.getCurrencyString, so
	 * list rows and the total are formatted alike.
	 */
	private String unit = "$";
	private String format = "%.2f";

	// 送金するお客さんの情報を表示するアダプター
	private RemittanceClientAdapter remittanceClientAdapter;

	// カタリストプレイヤー
	private STPlayer catalystPlayer;

	private MediaPlayer sonarSoundEffect;
	private WebSocketClient mWebSocketClient;
	private Handler mHandler;
	private Vibrator mVibrator;
	/**
	 * Running total of amounts from "complete" messages, changed only inside main-thread
	 * runnables; a "cancel" removes the customer but leaves this total unchanged.
	 */
	private Double price = 0.0d;

	// ユーザー名
	private String username;
	// ハッシュコード
	private String hashedCode;
	// トランジェクションID
	private String transactionId;
	// アクティビティが終わったかのチェック
	private boolean isDestroy = false;

	/**
	 * Shows the running total; assigned in initComponent.
	 */
	private EditText txtPrice = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bound to the main looper so HTTP and WebSocket callbacks, which arrive on other threads,
		// can post view changes.
		mHandler = new Handler(Looper.getMainLooper());
        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

		// カタリストコードを再生するのに必要なSTPlayerを初期化　
		catalystPlayer = STPlayer.getInstance();
        Log.i(TAG, "STPlayer: " + catalystPlayer.getVersion());
		//MainActivityから渡されたユーザー名を読み出す
		username = getIntent().getStringExtra("username");
		// initComponent must run before remittanceRequest, because the success callback calls
		// remittanceClientAdapter.setTransactionId.
		Log.d("Wallet","username: "+username);
		//画面レイアウトを設定
		initComponent();
		//送金リクエスト開始
		remittanceRequest();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Volume is snapshotted on every resume and restored by recoveryVolume in onPause, so the
		// two calls stay paired.
		AudioUtils.instance.snapshotVolume(
                (AudioManager)getSystemService(Context.AUDIO_SERVICE),
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
	}

    @Override
    protected void onPause() {
        super.onPause();
        AudioUtils.instance.recoveryVolume(
                (AudioManager)getSystemService(Context.AUDIO_SERVICE),
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        //Disable animation
        overridePendingTransition(0, 0);
    }

	/**
	 * この加盟店からの送金リクエストが始まった時の処理。
	 * 主にカタリストコードの再生と連携
	 */
	private void remittanceRequest() {
		// Not cancelable, so the screen waits for the server; both success and failed dismiss it
		// first.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Preparing...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();

		HttpRequest request = new HttpRequest();
		request.remittanceRequest(username, new HttpResponseHandler() {
			@Override
			public void success(JsonData json) {
				dialog.dismiss();
				// Only an exact "ok" continues; any other value, including a missing one, shows
				// the server's message and no socket is opened.
				if ("ok".equals(json.getString("result"))) {
					hashedCode = json.getString("hashedCode");
					transactionId = json.getString("transactionId");
					remittanceClientAdapter.setTransactionId(transactionId);
					final String webSocketURL = json.getString("webSocketURL");
					final String catalystCode = json.getString("catalystCode");
					// Posted to the main thread; hashedCode and transactionId are stored first
					// because the close button and adapter need them later.
					mHandler.post(new Runnable() {
						public void run() {
							connectWebSocket(webSocketURL, catalystCode);
						}
					});
				} else {
					ErrorDialog.show(RemittanceRequestActivity.this, json.getString("message"));
				}
			}
			@Override
			public void failed(Exception ex) {
				dialog.dismiss();
				// A NullPointerException gets a fixed catalyst message, an HTTPException shows its
				// own message, and any other exception is only logged with no dialog.
				if( ex instanceof NullPointerException ){
					ErrorDialog.show(
							RemittanceRequestActivity.this,
							"Can't play catalyst code");
				}else if (ex instanceof HTTPException) {
					ErrorDialog.show(
							RemittanceRequestActivity.this,
							ex.getMessage());
					Log.d(TAG, "error = " + ex.getMessage());
				} else {
					Log.d(TAG, "error = " + ex.getMessage());
				}
			}
		});
	}

	/**
	 * 加盟店からの送金リクエストが終了した時の処理。
	 * 主にカタリストコードの再生を終了する処理
	 */
	private void remittanceRequestClosed() {
		// Set before close so onClose sees it and does not reconnect.
		isDestroy = true;
		if( mWebSocketClient != null ){
			mWebSocketClient.close();
		}

		// finish runs 250 ms after close is requested rather than at once.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 250);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same flag as remittanceRequestClosed; clearSound stops both the catalyst player and the
		// sonar loop.
		isDestroy = true;
		clearSound();
		if (mWebSocketClient != null) {
			mWebSocketClient.close();
		}
	}

	/**
	 * WebSocketに接続して、カタリストコードを流す準備ができた時に呼び出される
	 * @param url
	 * @param catalystCode
	 */
	private void connectWebSocket(String url, final String catalystCode) {
		URI uri;
		try {
			// On a malformed URL it returns with no socket, so no sound or catalyst code is ever
			// played.
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}

		mWebSocketClient = new WebSocketClient(uri) {

			@Override
			public void onOpen(ServerHandshake serverHandshake) {
				Log.i(TAG, "Web socket opened");
				// A new looping player is created on every open, once the earlier one is stopped.
				// It runs until clearSound stops it.
				clearSound();
				sonarSoundEffect = MediaPlayer.create(RemittanceRequestActivity.this, R.raw.sonar);
				sonarSoundEffect.setLooping(true);
				sonarSoundEffect.start();
				// The catalyst code starts only after the socket opens, so users can read it only
				// while results can come back.
				catalystPlayer.play(catalystCode);
			}

			@Override
			public void onMessage(final String message) {
				// Every message vibrates for 300 ms, even ones whose verb matches nothing below.
				Log.d(TAG, "Web socket message arrived : " + message);

				//Vibrate
                mVibrator.vibrate(300);

				// Fields are verb:key:value. For example, "complete:42:5.5" adds 5.5 to the total
				// and sets that amount for key "42", and "cancel:42" removes key "42".
				String[] param = message.split(":");
				if ("get".equals(param[0])) {
					mHandler.post(new Runnable() {
						// The first customer swaps the sending layout for the price and list
						// layouts; later customers are only added.
						public void run() {
							// アダプター内にお客さんの数が含まれるのかチェック
							if (remittanceClientAdapter.getCount() == 0) {
								// ユーザーがまだ入っていないので、レイアウトを変える
								findViewById(R.id.sendingLayout).setVisibility(View.GONE);
								findViewById(R.id.priceLayout).setVisibility(View.VISIBLE);
								findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
							}
							// お客さん情報をアダプター内に入れる
							Customer client = new Customer(param[2], param[1]);
							remittanceClientAdapter.add(client);
						}
					});
				} else if ("complete".equals(param[0])) {
					mHandler.post(new Runnable() {
						public void run() {
							// Example: with a total of 10.0, "5.5" gives 15.5, shown through unit
							// "$" and format "%.2f".
							double amount = Double.parseDouble(param[2]);
							price += amount;
							// アダプター内のユーザーIDを見つけて送金額を変える
							remittanceClientAdapter.setPrice(param[1], amount);
							txtPrice.setText(StringUtils.getCurrencyString(unit, format, price));
						}
					});
				} else if ("cancel".equals(param[0])) {
					mHandler.post(new Runnable() {
						public void run() {
							// アダプター内からお客さんの情報を削除
							remittanceClientAdapter.remove(param[1]);
						}
					});
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				Log.i(TAG, "Web socket closed " + reason);
				// Any close not started by remittanceRequestClosed or onDestroy reconnects.
				if (!isDestroy) {
					// まだ終わってないなら、もう一回実行
					// reconnect() renews the used client, off the socket's own thread.
					new Thread(this::reconnect).start();
				}
			}

			@Override
			public void onError(Exception e) {
				Log.i(TAG, "Web socket error " + e.getMessage());
			}
		};
		// connect returns at once; the callbacks above run on the client's own thread, which is
		// why each view change is posted.
		mWebSocketClient.connect();
	}

	/**
	 * 音声再生を終了する
	 */
	private void clearSound() {
		// The sonar player is released and nulled, so a second call only stops the catalyst
		// player.
		catalystPlayer.stop();
		if (sonarSoundEffect != null) {
			sonarSoundEffect.stop();
			sonarSoundEffect.release();
			sonarSoundEffect = null;
		}
	}

	/**
	 * アクティビティのレイアウトを表示するメソッド
	 */
	private void initComponent() {
		setContentView(R.layout.remittance_request);
		// Keeps the screen on and turns it on, so the code can play without the device sleeping.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		txtPrice = (EditText)findViewById(R.id.price);
		txtPrice.setText(StringUtils.getCurrencyString(unit, format, 0.0));

		// リストビューにお客さん情報を表示するアダプターを設定
		ListView listview = (ListView) findViewById(R.id.listview);
		// Holds the customers and their amounts; setPrice and remove look customers up by the
		// message's second field.
		remittanceClientAdapter = new RemittanceClientAdapter(unit, format);
		listview.setAdapter(remittanceClientAdapter);

		// 終了ボタンのリスナー設定
		Button button = (Button) findViewById(R.id.closeButton);
		button.setOnClickListener(closeButtonListener);
	}

	/**
	 * クローズボタンのリスナー。送金していないお客さんを拒否して画面を閉じる
	 */
	private View.OnClickListener closeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Sound stops at once, before the reject request answers.
			clearSound();

			//送金リクエストの終了をウェブサービスに伝える
			HttpRequest request = new HttpRequest();
			List<String> customerIds = new LinkedList<String>();
			List<Customer> list = remittanceClientAdapter.getList();
			for (Customer customer : list) {
				// The negated comparison also catches NaN. For example, amounts null, 0.0 and 3.0
				// put the first two customers in the reject list.
				if (customer.getPrice() == null || !(customer.getPrice() > 0.0)) {
					customerIds.add(customer.getCustomerId());
				}
			}
			// hashedCode was stored by remittanceRequest's success callback.
			request.remittanceReject(hashedCode, customerIds,
					new HttpResponseHandler() {
						@Override
						public void success(JsonData json) {
							if (!"ok".equals(json.getString("result"))) {
								ErrorDialog.show(RemittanceRequestActivity.this,
										json.getString("message"));
							}
							// Whatever the result, the screen closes; failed below ends the same
							// way.
							remittanceRequestClosed();
						}
						@Override
						public void failed(Exception ex) {
							if (ex instanceof HTTPException) {
								ErrorDialog.show(RemittanceRequestActivity.this,
										ex.getMessage());
								Log.d(TAG, "error = " + ex.getMessage());
							} else {
								Log.d(TAG, "error = " + ex.getMessage());
							}
							remittanceRequestClosed();
						}
					});
		}
	};
}
