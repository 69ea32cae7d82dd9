/*
 * Runs one confirmation screen for a registration or authentication request whose details arrive
 * as intent extras and a JSON bundle. onCreate reads those values, opens a WebSocket that lets the
 * server cancel the screen, chooses fingerprint or PIN entry, and builds the UI. Pressing OK
 * derives a secret value, either from a random UUID or from the device id plus the entered PIN.
 * executeRegistration sends that value to the server and stores it, with the returned account
 * data, in activity preferences. executeAuthentication later reads it back, signs an OTP response
 * with an RSA key and sends the signature; the outcomes end in finishWindow, which animates the
 * card away and finishes the activity.
 */
package net.calrotia.demo.wallet.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.goodiebag.pinview.Pinview;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import me.aflak.libraries.callback.FingerprintDialogCallback;
import me.aflak.libraries.dialog.FingerprintDialog;

import net.calrotia.demo.wallet.R;
import net.calrotia.demo.wallet.crypto.Base64;
import net.calrotia.demo.wallet.crypto.PKI;
import net.calrotia.demo.wallet.crypto.SHA;
import net.calrotia.demo.wallet.crypto.XOR;
import net.calrotia.demo.wallet.exception.HTTPException;
import net.calrotia.demo.wallet.http.HttpRequest;
import net.calrotia.demo.wallet.http.HttpResponseHandler;
import net.calrotia.demo.wallet.http.JsonData;
import net.calrotia.demo.wallet.ui.animation.MVAccelerateDecelerateInterpolator;
import net.calrotia.demo.wallet.util.ErrorDialog;
import net.calrotia.demo.wallet.util.OTPUtils;
import net.calrotia.demo.wallet.util.Screen;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class CredentialCheckoutActivity extends Activity {
  /**
   * Created anew on each OK press in PIN mode; its listener dismisses it when onDataEntered fires.
   */
  private PinNumberDialog pinNumberDialog;

  private LinearLayout screen = null;
  private LinearLayout card_layout;
  private LinearLayout match_layout;
  private LinearLayout title_layout;
  private LinearLayout items_layout;
  private LinearLayout paid_layout;
  private LinearLayout btn_layout;

  /**
   * Set only for the modes "registration" and "authentication"; for any other mode it stays null,
   * so each use checks for null first.
   */
  private ImageView resultImage = null;

  private MediaPlayer cashEffect;
  private MediaPlayer unlockDoorEffect;
  private Handler mHandler = null;
  private Vibrator mVibrator = null;

  private static final String TAG = "STRDemo";
  /**
   * Compared against "registration" and "authentication" to choose the flow, and shown as the
   * title text; any other value still shows the screen, but OK starts neither request.
   */
  private String mode;
  /**
   * False while the activity lives; the socket's onClose reconnects only while this is false.
   */
  private boolean isDestroy = false;

  /**
   * Alias of the AES key that initFingerprintSecurity generates in the Android keystore and then
   * reads back.
   */
  private static final String KeyName = "sonic_code_demo_key";
  /**
   * Wraps the keystore-backed AES cipher for the fingerprint dialog; stays null when fingerprint
   * mode is off.
   */
  private FingerprintManager.CryptoObject cryptoObject;

  /**
   * Result of isFingerprintUsed, fixed in onCreate; chooses between the fingerprint dialog and the
   * PIN dialog when OK is pressed.
   */
  private boolean fingerprintMode = false;

  /**
   * code and hmac come from plain intent extras, while the other strings come from the "json"
   * bundle; hmac is the key passed to every XOR call and to OTPUtils.
   */
  private String code;
  private String hmac;
  /**
   * Kept as received from the server and decoded with hmac at each use; the decoded form is never
   * stored in a field.
   */
  private String secureKey;
  private String securityCode;
  /**
   * Request id from the server, sent as the first argument of every HttpRequest call.
   * executeRegistration and executeAuthentication take a parameter with the same name that holds
   * the derived secret, so inside them this.uuid and uuid are different values.
   */
  private String uuid;
  private String sessionId;
  private String challenge;
  private WebSocketClient mWebSocketClient;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Bound to the main looper so that network and socket callbacks can post UI work; finishWindow
    // relies on it.
    mHandler = new Handler(Looper.getMainLooper());

    cashEffect = MediaPlayer.create(this, R.raw.cash);
    unlockDoorEffect = MediaPlayer.create(this, R.raw.unlock_door);

    mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    Intent intent = getIntent();

    Bundle json = intent.getBundleExtra("json");
    JsonData jsonData = new JsonData(json);
    mode = intent.getStringExtra("mode");
    this.code = intent.getStringExtra("code");
    this.hmac = intent.getStringExtra("hmac");
    uuid = jsonData.getString("uuid");
    secureKey = jsonData.getString("secureKey");
    sessionId = jsonData.getString("sessionId");
    challenge = jsonData.getString("otpChallenge");
    this.securityCode = jsonData.getString("securityCode");
    String webSocketURL = jsonData.getString("webSocketURL");
    // The socket is opened before the UI is built, so a server "cancel" can arrive while the card
    // is still sliding in.
    connectWebSocketServer(webSocketURL);

    mVibrator.vibrate(150);

    // Must be decided before initComponent, because the OK listener built there branches on it;
    // the CryptoObject is created afterwards and is read only when OK is pressed.
    this.fingerprintMode = isFingerprintUsed();
    initComponent();

    if (this.fingerprintMode) {
      initFingerprintSecurity();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Suppresses the transition animation when the activity leaves the foreground.
    overridePendingTransition(0, 0);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Must be set before close() below, because close() triggers onClose, which would otherwise
    // start a reconnect for a destroyed activity.
    isDestroy = true;
    if (mWebSocketClient != null) {
      mWebSocketClient.close();
    }
    cashEffect.release();
    unlockDoorEffect.release();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back reports the dismissal to the server and closes the screen; every key, Back included,
    // returns false.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        this.credentialDismiss();
        break;
    }
    return false;
  }

  private void initComponent() {
    setContentView(R.layout.pay_check);
    // Lets the card appear above the lock screen and turn the display on.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    screen = (LinearLayout) findViewById(R.id.screen);
    card_layout = (LinearLayout) findViewById(R.id.card_layout);
    match_layout = (LinearLayout) findViewById(R.id.match_layout);
    title_layout = (LinearLayout) findViewById(R.id.title_layout);
    items_layout = (LinearLayout) findViewById(R.id.items_layout);
    btn_layout = (LinearLayout) findViewById(R.id.btn_layout);
    paid_layout = (LinearLayout) findViewById(R.id.paid);

    // All three result images start hidden; on success one of the first two is shown, depending on
    // mode, while transaction_complete_image stays hidden.
    findViewById(R.id.registration_image).setVisibility(View.GONE);
    findViewById(R.id.authentication_image).setVisibility(View.GONE);
    findViewById(R.id.transaction_complete_image).setVisibility(View.GONE);

    if ("registration".equals(mode)) {
      resultImage = (ImageView) findViewById(R.id.registration_image);
    } else if ("authentication".equals(mode)) {
      resultImage = (ImageView) findViewById(R.id.authentication_image);
    }

    Animation animFromTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidedown);
    animFromTop.setInterpolator(new MVAccelerateDecelerateInterpolator());
    // The title, buttons and match panel appear only after the card has finished sliding down,
    // against a black background.
    animFromTop.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        screen.setBackgroundColor(Color.BLACK);
        title_layout.setVisibility(View.VISIBLE);
        btn_layout.setVisibility(View.VISIBLE);
        match_layout.setVisibility(View.VISIBLE);
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationStart(Animation animation) {
      }
    });
    card_layout.startAnimation(animFromTop);

    ImageView auth_00 = (ImageView) findViewById(R.id.auth_00);
    ImageView auth_01 = (ImageView) findViewById(R.id.auth_01);
    ImageView auth_02 = (ImageView) findViewById(R.id.auth_02);
    ImageView auth_03 = (ImageView) findViewById(R.id.auth_03);
    ImageView auth_04 = (ImageView) findViewById(R.id.auth_04);
    // securityCode must have at least ten characters: it is cut into five two-character pieces
    // that name drawables. For "0412090733" the images are auth_04, auth_12, auth_09, auth_07 and
    // auth_33; a shorter string throws StringIndexOutOfBoundsException here.
    auth_00.setImageResource(Screen.getFlagResource(getApplicationContext(), "auth_" + this.securityCode.substring(0, 2)));
    auth_01.setImageResource(Screen.getFlagResource(getApplicationContext(), "auth_" + this.securityCode.substring(2, 4)));
    auth_02.setImageResource(Screen.getFlagResource(getApplicationContext(), "auth_" + this.securityCode.substring(4, 6)));
    auth_03.setImageResource(Screen.getFlagResource(getApplicationContext(), "auth_" + this.securityCode.substring(6, 8)));
    auth_04.setImageResource(Screen.getFlagResource(getApplicationContext(), "auth_" + this.securityCode.substring(8, 10)));

    // Built once per screen and reused by every OK press.
    final FingerprintDialog fingerprintDialog = FingerprintDialog.initialize(this);

    ((ImageButton) findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        // Posted rather than run inline, so the panels hide after this click callback returns.
        mHandler.post(new Runnable() {
          public void run() {
            items_layout.setVisibility(View.GONE);
            btn_layout.setVisibility(View.INVISIBLE);
            match_layout.setVisibility(View.GONE);
          }
        });

        if (fingerprintMode) {
          fingerprintDialog
              .title(R.string.app_name)
              .message("Hello")
              .cryptoObject(cryptoObject)
              .callback(new FingerprintDialogCallback() {
                @Override
                public void onAuthenticationSucceeded() {
                  if ("registration".equals(mode)) {
                    // With no PIN to use, the secret is a hash of a fresh random UUID, which is
                    // saved as "pinNumber" when registration succeeds.
                    String uuid = SHA.sha256(UUID.randomUUID().toString());
                    executeRegistration(uuid);
                  } else if ("authentication".equals(mode)) {
                    try {
                      // Throws RuntimeException when no registration is stored or the signature
                      // cannot be built; the catch shows the message and reports the screen as
                      // dismissed.
                      executeAuthentication();
                    } catch (RuntimeException error) {
                      ErrorDialog.show(CredentialCheckoutActivity.this, error.getMessage());
                      credentialDismiss();
                    }
                  }
                }

                @Override
                public void onAuthenticationCancel() {
                  credentialDismiss();
                }
              })
              .show();
        } else {
          DisplayMetrics metrics = getApplication().getResources().getDisplayMetrics();
          int displayWidth = metrics.widthPixels;
          int displayHeight = metrics.heightPixels;

          pinNumberDialog = new PinNumberDialog(CredentialCheckoutActivity.this);

          WindowManager.LayoutParams layoutParams = pinNumberDialog.getWindow().getAttributes();
          layoutParams.copyFrom(pinNumberDialog.getWindow().getAttributes());
          // The dialog spans the display width less 16 pixels and a quarter of the display height:
          // on a 1080 by 2400 display that is 1064 by 600. The attributes object returned by
          // getAttributes is edited in place.
          layoutParams.width = displayWidth - 16;
          layoutParams.height = displayHeight / 4;

          pinNumberDialog.setPinViewEventListener(new Pinview.PinViewEventListener() {
            @Override
            public void onDataEntered(Pinview pinview, boolean fromUser) {
              pinNumberDialog.dismiss();
              // The PIN-mode secret hashes the device id, a dash and the PIN, for example
              // "abc-1234" for id "abc" and PIN "1234", so the same PIN on the same device gives
              // the same value at registration and at authentication. getUniqueDeviceAppId may
              // throw here.
              String uuid = SHA.sha256(getUniqueDeviceAppId() + "-" + pinview.getValue());
              if ("registration".equals(mode)) {
                executeRegistration(uuid);
              } else if ("authentication".equals(mode)) {
                try {
                  executeAuthentication(uuid);
                } catch (RuntimeException error) {
                  ErrorDialog.show(CredentialCheckoutActivity.this, error.getMessage());
                  credentialDismiss();
                }
              }
              // Hides the soft keyboard after PIN entry using the content view's window token;
              // this is skipped if either the view or the input service is missing.
              mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                  View view = CredentialCheckoutActivity.this.findViewById(android.R.id.content);
                                  if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) CredentialCheckoutActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                  }
                                }
                              }
              );
            }
          });
          pinNumberDialog.show();
        }
      }
    });

    ((ImageButton) findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        credentialDismiss();
      }
    });

    TextView titleLabel = (TextView) findViewById(R.id.title);
    // The title shows the raw mode string.
    titleLabel.setText(mode);
  }

  /**
   * Returns Settings.Secure.ANDROID_ID. Only when that is null or blank does it fall back to the
   * telephony device id, which needs READ_PHONE_STATE; without that permission it throws
   * RuntimeException instead of returning.
   */
  private String getUniqueDeviceAppId() {
    String uniqueDeviceId;
    uniqueDeviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
        Settings.Secure.ANDROID_ID);

    if (uniqueDeviceId == null || uniqueDeviceId.trim().isEmpty()) {
      //When the device is a phone
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        //According to documentation: Summary: Requires Manifest.permission.READ_PHONE_STATE
        throw new RuntimeException("Can't create Unique Id Error");

      }
      uniqueDeviceId = telephonyManager.getDeviceId();
    }
    return uniqueDeviceId;
  }

  /**
   * Sends the dismissal asynchronously and starts closing the screen at once, without waiting for
   * the reply; the reply only vibrates and shows a dialog, or logs a failure that is not an
   * HTTPException.
   */
  private void credentialDismiss() {
    new HttpRequest().credentialDismiss(uuid, mode, new HttpResponseHandler() {
      @Override
      public void success(JsonData jsonData) {
        mVibrator.vibrate(300);
        ErrorDialog.show(CredentialCheckoutActivity.this, "Credential " + mode + " is dismissed.");
      }

      @Override
      public void failed(Exception e) {
        if (e instanceof HTTPException) {
          mVibrator.vibrate(300);
          ErrorDialog.show(CredentialCheckoutActivity.this, e.getMessage());
          Log.d(TAG, "error = " + e.getMessage());
        } else {
          Log.d(TAG, "error = " + e.getMessage());
        }
      }
    });
    finishWindow();
  }

  /**
   * Decodes secureKey with hmac, wraps it with PKI.encrypt keyed by the derived secret, and
   * encodes the secret itself with hmac, then sends both along with the request id, session id and
   * code. On "ok" the account fields and the secret are saved and the cash sound plays before the
   * screen closes; any other result or failure shows a message where one is available and closes.
   */
  private void executeRegistration(final String uuid) {
    String secureKey = XOR.decryptHexString(this.secureKey, this.hmac);
    final String encryptedUuid = XOR.encrypt(uuid, this.hmac);

    String encryptedSecureKey = PKI.encrypt(secureKey, uuid);

    new HttpRequest().registrationConfirm(this.uuid, this.sessionId, this.code,
        encryptedUuid, encryptedSecureKey, new HttpResponseHandler() {
          @Override
          public void success(final JsonData jsonData) {
            String result = jsonData.getString("result");
            if ("ok".equals(result)) {
              // View changes and playback are posted to the main-looper handler.
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  paid_layout.setVisibility(View.VISIBLE);
                  if (resultImage != null) {
                    resultImage.setVisibility(View.VISIBLE);
                  }
                  String username = jsonData.getString("username");
                  String cardType = jsonData.getString("cardType");
                  String createTime = jsonData.getString("createTime");

                  // getPreferences is private to this activity class, so only this activity reads
                  // these values; each of the four edits applies a single key.
                  getPreferences(MODE_PRIVATE)
                      .edit()
                      .putString("username", username)
                      .apply();
                  getPreferences(MODE_PRIVATE)
                      .edit()
                      .putString("cardType", cardType)
                      .apply();
                  getPreferences(MODE_PRIVATE)
                      .edit()
                      .putString("createTime", createTime)
                      .apply();
                  getPreferences(MODE_PRIVATE)
                      .edit()
                      .putString("pinNumber", uuid)
                      .apply();

                  // The window closes only when the sound finishes, so the result image stays
                  // visible for the length of the sound.
                  cashEffect.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                      finishWindow();
                    }
                  });
                  cashEffect.start();
                }
              });
            } else {
              // A result other than "ok" shows the server's "message" and closes without saving
              // anything.
              ErrorDialog.show(CredentialCheckoutActivity.this, jsonData.getString("message"));
              finishWindow();
            }
          }
          @Override
          public void failed(Exception e) {
            if (e instanceof HTTPException) {
              mVibrator.vibrate(300);
              ErrorDialog.show(CredentialCheckoutActivity.this, e.getMessage());
              Log.d(TAG, "error = " + e.getMessage());
              finishWindow();
            } else {
              Log.d(TAG, "error = " + e.getMessage());
              finishWindow();
            }
          }
        });
  }

  /**
   * Fingerprint authentication path: reads the secret saved at registration and passes it on,
   * throwing if none was stored.
   */
  private void executeAuthentication() {
    String pinNumber = getPreferences(MODE_PRIVATE)
        .getString("pinNumber", null);

    if (pinNumber == null) {
      Log.e(TAG, "pin number is null");
      throw new RuntimeException("No registered authentication information");
    }

    executeAuthentication(pinNumber);
  }

  /**
   * Needs both a stored username, saved by an earlier successful registration, and a non-null OTP
   * response; if either is missing it throws RuntimeException for the caller to show.
   */
  private void executeAuthentication(final String uuid) {
    String username = getPreferences(MODE_PRIVATE)
        .getString("username", null);

    if (username == null) {
      Log.e(TAG, "username is null");
      throw new RuntimeException("No registered authentication information");
    }

    // The decoded secureKey is read as Base64 text of a PKCS#8 RSA private key. That key signs the
    // UTF-8 bytes of the OTP response with SHA-512 and RSA, and the Base64 form of the signature
    // becomes the cryptogram.
    String secureKey = XOR.decryptHexString(this.secureKey, this.hmac);
    // The OTP response is computed from the derived secret, the server's challenge and hmac.
    String otpResponse = OTPUtils.getOTPResponse(uuid, challenge, hmac);

    if (otpResponse == null) {
      Log.e(TAG, "OTP response is null");
      throw new RuntimeException("OTP response is null");
    }

    String cryptogram = null;
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(Base64.decode(secureKey));
      PrivateKey privateKey = keyFactory.generatePrivate(encodedKeySpec);

      Signature signatureGen = Signature.getInstance("SHA512WithRSA");
      signatureGen.initSign(privateKey);
      signatureGen.update(otpResponse.getBytes(StandardCharsets.UTF_8));
      byte[] signature = signatureGen.sign();

      cryptogram = Base64.encode(signature);
    } catch (NoSuchAlgorithmException error) {
      Log.e(TAG, "signature failed");
      throw new RuntimeException("No such algorithm", error);
    } catch (InvalidKeySpecException error) {
      Log.e(TAG, "Invalid key spec");
      throw new RuntimeException("Invalid key spec", error);
    } catch (InvalidKeyException error) {
      Log.e(TAG, "Invalid key");
      throw new RuntimeException("Invalid key", error);
    } catch (SignatureException error) {
      error.printStackTrace();
      throw new RuntimeException("Signature failed", error);
    }

    if (cryptogram == null) {
      Log.e(TAG, "cryptogram is null");
      throw new RuntimeException("cryptogram is null");
    }
    // The username is encoded with hmac before it is sent alongside the cryptogram.
    final String encryptedUsername = XOR.encrypt(username, this.hmac);

    new HttpRequest().authenticationConfirm(this.uuid, this.sessionId, this.code,
        encryptedUsername, cryptogram, new HttpResponseHandler() {
          @Override
          public void success(final JsonData jsonData) {
            String result = jsonData.getString("result");
            if ("ok".equals(result)) {
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  paid_layout.setVisibility(View.VISIBLE);
                  if (resultImage != null) {
                    resultImage.setVisibility(View.VISIBLE);
                  }

                  // Success closes the screen only after the unlock sound finishes.
                  unlockDoorEffect.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                      finishWindow();
                    }
                  });
                  unlockDoorEffect.start();
                }
              });
            } else {
              ErrorDialog.show(CredentialCheckoutActivity.this, jsonData.getString("message"));
              finishWindow();
            }
          }

          @Override
          public void failed(Exception e) {
            if (e instanceof HTTPException) {
              mVibrator.vibrate(300);
              ErrorDialog.show(CredentialCheckoutActivity.this, e.getMessage());
              Log.d(TAG, "error = " + e.getMessage());
              finishWindow();
            } else {
              Log.d(TAG, "error = " + e.getMessage());
              finishWindow();
            }
          }
        });
  }

  /**
   * Can be called from network and socket callbacks because the work is posted to the main-looper
   * handler. The slide-up animation hides the panels at its start, keeping the result image
   * visible, and its end finishes the activity with no transition.
   */
  private void finishWindow() {
    mHandler.post(new Runnable() {
      public void run() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup);
        animation.setInterpolator(new MVAccelerateDecelerateInterpolator());
        animation.setAnimationListener(
            new Animation.AnimationListener() {
              public void onAnimationEnd(Animation animation) {
                finish();
                overridePendingTransition(0, 0);
              }

              public void onAnimationRepeat(Animation animation) {
              }

              public void onAnimationStart(Animation animation) {
                if (resultImage != null) {
                  resultImage.setVisibility(View.VISIBLE);
                }

                paid_layout.setVisibility(View.INVISIBLE);
                title_layout.setVisibility(View.INVISIBLE);
                items_layout.setVisibility(View.GONE);
                btn_layout.setVisibility(View.INVISIBLE);
                match_layout.setVisibility(View.GONE);
              }
            });
        card_layout.startAnimation(animation);
      }
    });
  }

  /**
   * Called only after isFingerprintUsed returned true, which already requires API level M; the
   * early return covers direct calls.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void initFingerprintSecurity() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }

    KeyStore keyStore;
    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    KeyGenerator keyGenerator;
    try {
      keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new RuntimeException(e);
    }

    try {
      keyStore.load(null);
      // The key under alias KeyName is for AES-CBC encryption and decryption with PKCS7 padding,
      // and it can be used only after the user authenticates.
      keyGenerator.init(new
          KeyGenParameterSpec.Builder(KeyName,
          KeyProperties.PURPOSE_ENCRYPT |
              KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
          .setUserAuthenticationRequired(true)
          .setEncryptionPaddings(
              KeyProperties.ENCRYPTION_PADDING_PKCS7)
          .build());
      keyGenerator.generateKey();
    } catch (NoSuchAlgorithmException |
        InvalidAlgorithmParameterException
        | CertificateException | IOException exception) {
      throw new RuntimeException(exception);
    }

    Cipher cipher;
    try {
      cipher = Cipher.getInstance(
          KeyProperties.KEY_ALGORITHM_AES + "/"
              + KeyProperties.BLOCK_MODE_CBC + "/"
              + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    } catch (NoSuchAlgorithmException |
        NoSuchPaddingException e) {
      throw new RuntimeException(e);
    }

    try {
      // The keystore is loaded again before the key is read back by alias and the cipher is
      // initialised for encryption.
      keyStore.load(null);
      SecretKey key = (SecretKey) keyStore.getKey(KeyName, null);
      cipher.init(Cipher.ENCRYPT_MODE, key);
    } catch (KeyPermanentlyInvalidatedException e) {
      e.printStackTrace();
    } catch (KeyStoreException | CertificateException
        | UnrecoverableKeyException | IOException
        | NoSuchAlgorithmException | InvalidKeyException e) {
      throw new RuntimeException(e);
    }
    cryptoObject = new FingerprintManager.CryptoObject(cipher);
  }

  /**
   * A malformed URL leaves mWebSocketClient null and opens no socket; onDestroy checks for that.
   */
  private void connectWebSocketServer(String webSocketServerUrl) {
    URI uri;
    try {
      uri = new URI(webSocketServerUrl);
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
        // Only the exact messages "cancel" and "close" end the screen; any other message is just
        // logged.
        if ("cancel".equals(message) || "close".equals(message)) {
          ErrorDialog.show(CredentialCheckoutActivity.this, mode + " is canceled.");
          mVibrator.vibrate(300);
          // finishWindow posts again by itself, so the closing animation starts one loop turn
          // after this runnable.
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
   * Returns true only when all of these hold: API level M or above, fingerprint and keyguard
   * services present, fingerprint hardware detected, the USE_FINGERPRINT permission granted, a
   * secure lock screen, and at least one enrolled fingerprint. Any failed check makes OK fall back
   * to PIN entry.
   */
  private boolean isFingerprintUsed() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }

    FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
    if (fingerprintManager == null) {
      return false;
    }

    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    if (keyguardManager == null) {
      return false;
    }

    if (!fingerprintManager.isHardwareDetected()) {
      return false;
    }

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) !=
        PackageManager.PERMISSION_GRANTED) {
      return false;
    }

    if (!keyguardManager.isKeyguardSecure()) {
      return false;
    }

    return fingerprintManager.hasEnrolledFingerprints();
  }
}
