/*
 * Runs one identity-verification session and shows its progress on screen. Tapping OK sends
 * identityRequest with a random id and the prefixed user name. An "ok" reply switches the screen
 * to the sending state and opens a WebSocket to the returned URL. Once the socket opens, a looping
 * sonar sound starts and STPlayer plays the catalyst code. Colon-separated socket messages then
 * stop the sound, show the completed view, or reset the screen. The shared isDestroy flag decides
 * whether a closed socket reconnects, and cancel() asks the server to end the session using the
 * stored hashedCode.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;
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

public class PoliceActivity extends Activity {
	
	private static final String TAG = "STRDemo";
	
	/**
	 * Generated anew in every onCreate and sent by both identityRequest and identityCancel, so a
	 * cancel names the request made by this same activity instance.
	 */
	private String policeId;
	private String policeName;
	
	private RelativeLayout picLayout = null;
	private LinearLayout mainButtonLayout = null;
	private LinearLayout sendButtonLayout = null;
	private LinearLayout completedButtonLayout = null;
	private TextView txtUserName = null;
	private ImageView imageSending = null;
	private ImageView imagePolice = null;
	private ImageView imageCitizen = null;
	/**
	 * Assigned only from an "ok" reply to identityRequest, and stays null until then; cancel()
	 * sends whatever it currently holds.
	 */
	private String hashedCode;

    /**
     * Bound to the main looper. The socket's callbacks run on the client's own thread, so every
     * view change and toast they cause is posted through here.
     */
    private Handler mHandler;
    private MediaPlayer alarmSoundEffect;
    private MediaPlayer sonarSoundEffect;
    private WebSocketClient mWebSocketClient;
    private Vibrator mVibrator;
    /**
     * False while a session should stay connected, which lets onClose reconnect. Set to true by
     * each path that closes the socket on purpose, and reset to false by connectWebSocket.
     */
    private boolean isDestroy = false;
    private STPlayer catalystPlayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		policeId = UUID.randomUUID().toString();
		
		Intent intent = getIntent();
		policeName = intent.getStringExtra("username");
		
		initComponent();

        mHandler = new Handler(Looper.getMainLooper());
        // Created once per activity, played by viewComplete and released only in onDestroy.
        alarmSoundEffect = MediaPlayer.create(this, R.raw.unlock_door);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The same player instance is stopped by clearSound on every reset, completion or
        // reconnect.
        catalystPlayer = STPlayer.getInstance();
        Log.i(TAG, "STPlayer: " + catalystPlayer.getVersion());
	}
	
	private void initComponent() {
		// The layout must be set before any findViewById call below, or each lookup returns null.
		setContentView(R.layout.police);
		
		Button okButton = (Button)findViewById(R.id.okButton);
		// The listener fields are instance initializers, so they are already assigned by the time
		// onCreate reaches this line.
		okButton.setOnClickListener(sendButtonListener);
		
		picLayout = (RelativeLayout)findViewById(R.id.picLayout);
		mainButtonLayout = (LinearLayout)findViewById(R.id.mainButtonLayout);
		sendButtonLayout = (LinearLayout)findViewById(R.id.sendButtonLayout);
		completedButtonLayout = (LinearLayout)findViewById(R.id.completedButtonLayout);
		txtUserName = (TextView)findViewById(R.id.userName);
		
		imagePolice = (ImageView)findViewById(R.id.police);
		imagePolice.setImageResource(R.drawable.police0);
		
		imageSending = (ImageView)findViewById(R.id.sending);
        imageCitizen = (ImageView)findViewById(R.id.citizen);
		
		Button sendCancelButton = (Button)findViewById(R.id.sendCancelButton);
		sendCancelButton.setOnClickListener(cancelButtonListener);

		Button completeButton = (Button)findViewById(R.id.completeButton);
		completeButton.setOnClickListener(completeButtonListener);
		
		/*********************************************************************************************
		 * Forward to Payment screen
		 */
		View forwardBtn = findViewById(R.id.forwardBtn);
		forwardBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the user name on and switches with no transition animation; finish() is
				// not called, so this activity stays on the back stack.
				Intent intent = new Intent(PoliceActivity.this, PosActivity.class);
				intent.putExtra("username", policeName);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		
		/*********************************************************************************************
		 * Back to Wallet Screen
		 *
		 */
		View backwardBtn = findViewById(R.id.backwardBtn);
		backwardBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(PoliceActivity.this, MainActivity.class);
				intent.putExtra("username", policeName);
				startActivity(intent);
				overridePendingTransition(0, 0);
				
			}
		});
		
	}
	
	private OnClickListener sendButtonListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
            final ProgressDialog dialog = new ProgressDialog(PoliceActivity.this);
            dialog.setMessage("Preparing...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();

            HttpRequest httpService = new HttpRequest();
            // The display name sent to the server is the entered user name with "Sgt. " in front
            // of it.
            httpService.identityRequest(policeId, "Sgt. " + policeName, new HttpResponseHandler() {
                @Override
                public void success(JsonData jsonObj) {
                    dialog.dismiss();

                    // The three session values are read only when result is "ok". Any other result
                    // shows the server's message and leaves the screen unchanged.
                    String result = jsonObj.getString("result");
                    if ("ok".equals(result)) {
                        hashedCode = jsonObj.getString("hashedCode");
                        final String catalystCode = jsonObj.getString("catalystCode");
                        final String webSocketURL = jsonObj.getString("webSocketURL");

                        // The views switch to the sending state before the socket is opened.
                        // onMessage acts on complete, cancel and timeout only while
                        // sendButtonLayout is visible.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mainButtonLayout.setVisibility(View.GONE);
                                picLayout.setVisibility(View.GONE);
                                txtUserName.setVisibility(View.GONE);

                                imageSending.setVisibility(View.VISIBLE);
                                imagePolice.setVisibility(View.INVISIBLE);
                                sendButtonLayout.setVisibility(View.VISIBLE);

                                connectWebSocket(webSocketURL, catalystCode);
                            }
                        });
                    } else {
                        ErrorDialog.show(PoliceActivity.this, jsonObj.getString("message"));
                    }
                }

                @Override
                public void failed(Exception exc) {
                    dialog.dismiss();
                    // Resets the screen, which also sets isDestroy and closes any client left from
                    // an earlier session.
                    initViewScreen();

                    // A NullPointerException is shown as a catalyst-code error and an
                    // HTTPException shows its own message. Any other exception is only logged.
                    if (exc instanceof NullPointerException) {
                        ErrorDialog.show(PoliceActivity.this, "Can't play catalyst code");
                    } else if (exc instanceof HTTPException) {
                        ErrorDialog.show(PoliceActivity.this, exc.getMessage());
                        Log.d(TAG, "error = " + exc.getMessage());
                    } else {
                        Log.d(TAG, "error = " + exc.getMessage());
                    }
                }
            });
		}
	};
	
	private OnClickListener completeButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			initViewScreen();
		}
	};
	
	private OnClickListener cancelButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			cancel();
		}
	};	
	

	/**
	 * The reply's status decides the outcome. "cancel" resets the screen, while "complete" shows
	 * the completed view because the session finished before the cancel arrived. Any other status
	 * does nothing, and a failed request resets the screen.
	 */
	private void cancel() {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.identityCancel(policeId, hashedCode, new HttpResponseHandler() {
            @Override
            public void success(JsonData jsonObj) {
                String result = jsonObj.getString("result");

                if ("ok".equals(result)) {
                    String status = jsonObj.getString("status");

                    if ("cancel".equals(status)) {
                        showMsg("Identity Verification Canceled.");
                        initViewScreen();
                    } else if ("complete".equals(status)) {
                        viewComplete();
                    }
                } else {
                    ErrorDialog.show(PoliceActivity.this, jsonObj.getString("message"));
                }
            }

            @Override
            public void failed(Exception exc) {
                initViewScreen();

                if (exc instanceof HTTPException) {
                    showMsg(exc.getMessage());
                    Log.d(TAG, "error = " + exc.getMessage());
                } else if (exc instanceof URISyntaxException) {
                    Log.d(TAG, "error = " + exc.getMessage());
                }
            }
        });
	}
	
	/**
	 * A malformed URL is only logged and returns before any client is created, so the screen keeps
	 * whatever state the caller set.
	 */
	private void connectWebSocket(String url, final String catalystCode) 
	{
		URI uri;
		try {
	        uri = new URI(url);
	    } catch (URISyntaxException e) {
	        e.printStackTrace();
	        return;
	    }

	    // Cleared before the new client exists, so this client's onClose keeps reconnecting until
	    // a reset or completion sets the flag again.
	    isDestroy = false;
	    mWebSocketClient = new WebSocketClient(uri) {
	        @Override
	        public void onOpen(ServerHandshake serverHandshake) {
	            Log.i(TAG, "Web socket opened");
	            
	            // The sonar loop and the catalyst code start only once the socket is open, so
	            // replies to the played code have a channel to arrive on. A reconnect first stops the
	            // earlier sonar.
	            clearSound();
	            sonarSoundEffect = MediaPlayer.create(PoliceActivity.this, R.raw.sonar);
	            sonarSoundEffect.setLooping(true);
	            sonarSoundEffect.start();
	            catalystPlayer.play(catalystCode);
	        }

	        @Override
	        public void onMessage(String message) 
	        {
	            Log.d(TAG, "Web socket message arrived : " + message);
	            Log.d(TAG, "visibility: " + (sendButtonLayout.getVisibility()==View.VISIBLE));
	            // For example, "complete:X" gives param[0] = "complete" and param[1] = "X", and
	            // "X" is then shown as the user name.
	            final String[] param = message.split(":");
	            
	            // "get" is matched with contains and needs no visible send layout. The other kinds
	            // need an exact match and a visible sendButtonLayout, so repeats after a reset or
	            // completion are ignored.
	            if (param[0].contains("get")) 
	            {
	                clearSound();

	                mVibrator.vibrate(300);
	                showMsg("Arrival Information.");
	                mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        imageSending.setVisibility(View.GONE);
	                    }
	                });
	            } 
	            else if ("complete".equals(param[0]) && (sendButtonLayout.getVisibility()==View.VISIBLE)) 
	            {
	                // viewComplete closes the socket with isDestroy set. Its posted view change
	                // runs before the card display below because the handler runs posts in order.
	                viewComplete();

	                mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        displayDrivingLicenseCard(param[1]);
	                    }
	                });
	            }
	            else if ("cancel".equals(param[0]) && (sendButtonLayout.getVisibility()==View.VISIBLE))
	            {
	                initViewScreen();
	                showMsg("Identity verification is Canceled.");
	            } 
	            else if ("timeout".equals(param[0]) && (sendButtonLayout.getVisibility()==View.VISIBLE))
	            {
	                initViewScreen();
	                showMsg("Identity verification is Timeout.");
	            }
	        }

	        @Override
	        public void onClose(int code, String reason, boolean remote) {
	            Log.i(TAG, "Web socket closed " + reason);
	            // Reconnects whenever the socket closes while isDestroy is false. initViewScreen,
	            // viewComplete and onDestroy set it before their own close.
	            if (!isDestroy) {
	            	// reconnect() renews the used client, off the socket's own thread.
	            	new Thread(this::reconnect).start();
	            }
	        }

	        @Override
	        public void onError(Exception e) {
	            // Errors are only logged here; no reconnect is started from this callback.
	            Log.i(TAG, "Web socket error " + e.getMessage());
	        }
	    };
	    // connect() returns at once and opens the socket on the client's own thread, and onOpen
	    // fires from there.
	    mWebSocketClient.connect();
	}


    /**
     * Returns to the starting screen from any thread. Sound is stopped and isDestroy is set before
     * close(), so the resulting onClose does not start a reconnect.
     */
    private void initViewScreen() {
        clearSound();

        isDestroy = true;
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                txtUserName.setText(policeName);

                imageSending.setVisibility(View.GONE);
                imagePolice.setVisibility(View.VISIBLE);
                imageCitizen.setVisibility(View.GONE);

                picLayout.setVisibility(View.VISIBLE);
                txtUserName.setVisibility(View.VISIBLE);

                sendButtonLayout.setVisibility(View.GONE);
                completedButtonLayout.setVisibility(View.GONE);

                mainButtonLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Plays the alarm, closes the socket without a reconnect and shows the completed view with the
     * citizen image. mainButtonLayout stays hidden until the complete button calls initViewScreen.
     */
    private void viewComplete() {
        clearSound();
        alarmSoundEffect.start();

        isDestroy = true;
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                imageSending.setVisibility(View.GONE);
                imageCitizen.setVisibility(View.VISIBLE);

                picLayout.setVisibility(View.VISIBLE);
                txtUserName.setVisibility(View.VISIBLE);

                sendButtonLayout.setVisibility(View.GONE);
                completedButtonLayout.setVisibility(View.VISIBLE);
            }
        });

        // Vibrates for 300 ms, the same length as the "get" message.
        mVibrator.vibrate(300);
    }

    /**
     * Always stops the player. The sonar is released and set to null, so the next onOpen creates a
     * fresh one, onPause sees null, and a second call only stops the player again.
     */
    private void clearSound() {
        catalystPlayer.stop();

        if (sonarSoundEffect != null) {
            sonarSoundEffect.stop();
            sonarSoundEffect.release();
            sonarSoundEffect = null;
        }
    }

    /**
     * Posted to the main thread so it can be called from the HTTP and socket callbacks.
     */
    private void showMsg(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PoliceActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with recoveryVolume in onPause, so each visible period gets its own snapshot.
        AudioUtils.instance.snapshotVolume((AudioManager) getSystemService(Context.AUDIO_SERVICE),
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A looping sonar means a session is still waiting, so leaving the screen cancels it at
        // the server.
        if(sonarSoundEffect!=null && sonarSoundEffect.isPlaying()) {
        	cancel();
        }
        AudioUtils.instance.recoveryVolume((AudioManager) getSystemService(Context.AUDIO_SERVICE),
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before close() so onClose does not start a reconnect thread for a destroyed
        // activity.
        isDestroy = true;
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        alarmSoundEffect.release();
    }

    /**
     * Sets the name text and the driver0 image. It touches views, so it runs only through
     * mHandler.
     */
    private void displayDrivingLicenseCard(String userName)
    {
        txtUserName.setText(userName);
        imageCitizen.setImageResource(R.drawable.driver0);
    }
}
