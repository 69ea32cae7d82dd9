/*
 * Robolectric tests of ZeroResponseActivity. screen() sets up the activity and waits for its
 * button row, and amountDialog() clicks OK and waits for the RemittanceDialog; each test then
 * drives those views. A confirmed amount must appear as a dollar price with two decimals. The full
 * confirm test and the Cancel test also wait for the activity to finish.
 */
package net.calrotia.demo.wallet;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import net.calrotia.demo.wallet.activity.ZeroResponseActivity;
import net.calrotia.demo.wallet.ui.dialogs.RemittanceDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ZeroResponseTest extends WalletTest {

    private ZeroResponseActivity screen() {
        ZeroResponseActivity screen = Robolectric.buildActivity(ZeroResponseActivity.class).setup().get();
        waitForVisible(screen, R.id.buttonLayout);
        return screen;
    }

    private static Dialog amountDialog(ZeroResponseActivity screen) {
        screen.findViewById(R.id.okButton).performClick();
        return waitForShown(RemittanceDialog.class);
    }

    @Test
    public void theEnteredAmountIsShownAsPaid() {
        ZeroResponseActivity screen = screen();
        Dialog dialog = amountDialog(screen);
        ((EditText) dialog.findViewById(R.id.amount)).setText("12.5");
        dialog.findViewById(R.id.okButton).performClick();
        // The typed 12.5 is padded to two decimals and given the $ sign, so it reads "$12.50".
        assertEquals("$12.50", text(screen, R.id.price));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.completeLayout).getVisibility());
        waitForFinish(screen);
    }

    @Test
    public void anEmptyAmountCountsAsZero() {
        ZeroResponseActivity screen = screen();
        // Nothing is typed, so the dialog's OK is clicked with its amount field left empty.
        amountDialog(screen).findViewById(R.id.okButton).performClick();
        assertEquals("$0.00", text(screen, R.id.price));
    }

    @Test
    public void cancelDismissesThePayment() {
        ZeroResponseActivity screen = screen();
        screen.findViewById(R.id.cancelButton).performClick();
        waitForDialog("Payment is dismissed.");
        waitForFinish(screen);
    }
}
