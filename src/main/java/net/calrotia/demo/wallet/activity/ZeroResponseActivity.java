/*
 * Shows a payment request screen over the lock screen and carries it to an accepted or a dismissed
 * end. onCreate prepares a progress dialog, a cash sound and the views, then vibrates;
 * initComponent slides the logo panel down and, when that ends, reveals the main and button
 * panels. The OK button opens the remittance dialog, whose confirm path shows the progress dialog
 * and calls confirm to display the formatted price and play the sound. The cancel button and the
 * Back key call dismiss. Both ends meet in finishWindow, which hides the panels, slides the logo
 * up and finishes the activity.
 */
package net.calrotia.demo.wallet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.calrotia.demo.wallet.R;
import net.calrotia.demo.wallet.ui.animation.MVAccelerateDecelerateInterpolator;
import net.calrotia.demo.wallet.ui.dialogs.RemittanceDialog;
import net.calrotia.demo.wallet.util.ErrorDialog;
import net.calrotia.demo.wallet.util.StringUtils;

public class ZeroResponseActivity extends Activity {
	/**
	 * Built in initComponent; its two listeners either read its unit, format and price or bring
	 * the button panel back.
	 */
	private RemittanceDialog remittanceDialog;
	/**
	 * Indeterminate and not cancellable; it is shown before confirm runs and hidden by it, and
	 * onPause and onDestroy dismiss it if it is still showing.
	 */
	private ProgressDialog dialog;
	/**
	 * Created once per activity and released in onDestroy; after a confirm, its completion
	 * listener ends the screen.
	 */
	private MediaPlayer billSoundEffect;

	private Vibrator mVibrator;
	/**
	 * Bound to the main looper, so posted view work runs on the UI thread.
	 */
	private Handler mHandler;

	private ConstraintLayout mainLayout;
	private LinearLayout priceLayout;
	private LinearLayout completeLayout;
	private LinearLayout buttonLayout;
    private ConstraintLayout shopLogoLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler(Looper.getMainLooper());

		billSoundEffect = MediaPlayer.create(this, R.raw.cash_bill);

		dialog = new ProgressDialog(this);
		dialog.setMessage("Preparing...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		
		// Runs after the progress dialog exists, because the remittance dialog's confirm listener
		// shows it.
		initComponent();

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService can return null, and then the short buzz is skipped.
        if (mVibrator != null) {
            mVibrator.vibrate(150);
        }
    }
	
	private void initComponent(){
		setContentView(R.layout.activity_zero_response);
		// These flags let the screen appear over the keyguard, wake the display and keep it on
		// while the screen is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mainLayout = findViewById(R.id.mainLayout);
		buttonLayout = findViewById(R.id.buttonLayout);
		priceLayout = findViewById(R.id.priceLayout);
		completeLayout = findViewById(R.id.completeLayout);
		
		remittanceDialog = new RemittanceDialog(this, new View.OnClickListener() {
			public void onClick(View view) {
				// The progress dialog is shown and the remittance dialog closed before confirm
				// reads the dialog's values; confirm hides the progress dialog again.
				dialog.show();
				remittanceDialog.dismiss();
				confirm(remittanceDialog.getUnit(), remittanceDialog.getFormat(), remittanceDialog.getPrice());
			}
		},new View.OnClickListener() {
			public void onClick(View view) {
				remittanceDialog.dismiss();
				// Cancelling the dialog brings back the buttons that the OK click hid.
				buttonLayout.setVisibility(View.VISIBLE);
			}
		});


		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidedown);
		animation.setInterpolator(new MVAccelerateDecelerateInterpolator());
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			// The main and button panels stay hidden until the logo panel's slide-down ends.
			public void onAnimationEnd(Animation animation) {
				mainLayout.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.VISIBLE);
			}

		});
		shopLogoLayout = findViewById(R.id.shopLogoLayout);
		shopLogoLayout.setVisibility(View.VISIBLE);
		shopLogoLayout.startAnimation(animation);

		TextView pickUpTime = findViewById(R.id.requestDateTime);
		long dateTime = System.currentTimeMillis();
		Date currentDateTime = new Date(dateTime);
		// Shows when the screen was built, with a 24-hour time such as 14:05:09 after the date.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN);
		pickUpTime.setText(date.format(currentDateTime));
		
		ImageButton okButton = findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the buttons while the dialog is up keeps them from being tapped again
				// until it closes.
				mHandler.post(new Runnable() {
					public void run() {
						remittanceDialog.show();
						buttonLayout.setVisibility(View.GONE);
					}
				});
			}
		});

		ImageButton cancelButton = findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Vibrates for 300 ms, shows the message and starts the closing animation.
	 */
	private void dismiss() {
		mVibrator.vibrate(300);
		ErrorDialog.show(this, "Payment is dismissed.");
		finishWindow();
	}
	
	
	/**
	 * Swaps the main panel for the price and complete panels, then plays the sound; the screen
	 * closes only when the sound finishes.
	 */
	private void confirm(String unit, String format, Double price){
		dialog.hide();
		mainLayout.setVisibility(View.GONE);
		
		String priceStr = StringUtils.getCurrencyString(unit, format, price);
		((TextView)findViewById(R.id.price)).setText(priceStr);
		
		priceLayout.setVisibility(View.VISIBLE);
		completeLayout.setVisibility(View.VISIBLE);
		
		// The listener is set before start so the completion callback cannot be missed.
		billSoundEffect.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishWindow();				
			}
		});
		billSoundEffect.start();
	}
	
	/**
	 * Posted to the handler, so click, key and media callbacks can all call it and the views are
	 * still touched on the UI thread.
	 */
	private void finishWindow() {
		mHandler.post(new Runnable() {
			public void run() {
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup);
				animation.setInterpolator(new MVAccelerateDecelerateInterpolator());
				animation.setAnimationListener(new AnimationListener() {
					// Every panel vanishes as the slide-up begins, so only the logo panel is seen
					// moving.
					public void onAnimationStart(Animation animation) {
						mainLayout.setVisibility(View.GONE);
						priceLayout.setVisibility(View.GONE);
						completeLayout.setVisibility(View.GONE);
						buttonLayout.setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
						shopLogoLayout.setVisibility(View.INVISIBLE);
						finish();
						// A zero transition skips the system exit animation, because the slide-up
						// has already played.
						overridePendingTransition(0, 0);
					}
				});
				shopLogoLayout.startAnimation(animation);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
				// Back runs the same dismissal as the cancel button.
				dismiss();
				break;
		}
		// The base class is never called, so no key gets its default handling here.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Frees the player created in onCreate.
		billSoundEffect.release();
	}

}
