package net.calrotia.demo.wallet.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.goodiebag.pinview.Pinview;

import net.calrotia.demo.wallet.R;

/**
 * PIN entry for the credential screens; the listener hears when all digits are in.
 */
public class PinNumberDialog extends Dialog {

    private final Pinview pinview;

    public PinNumberDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pin_number);
        pinview = (Pinview) findViewById(R.id.pinview);
    }

    public void setPinViewEventListener(Pinview.PinViewEventListener listener) {
        pinview.setPinViewEventListener(listener);
    }
}
