package net.calrotia.demo.wallet.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import net.calrotia.demo.wallet.R;

/**
 * Amount entry for a remittance, in dollars. OK and Cancel call the listeners they were given;
 * the caller dismisses the dialog.
 */
public class RemittanceDialog extends Dialog {

    private final EditText amount;

    public RemittanceDialog(Context context, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_remittance);
        setCancelable(false);
        amount = (EditText) findViewById(R.id.amount);
        findViewById(R.id.okButton).setOnClickListener(okListener);
        findViewById(R.id.cancelButton).setOnClickListener(cancelListener);
    }

    public String getUnit() {
        return "$";
    }

    public String getFormat() {
        return "%.2f";
    }

    /**
     * The entered amount; an empty or unreadable entry counts as zero.
     */
    public Double getPrice() {
        try {
            return Double.valueOf(amount.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
