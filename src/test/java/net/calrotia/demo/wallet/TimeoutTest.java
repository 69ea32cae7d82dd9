/*
 * Runs with a one-second server timeout, so played payment and identity requests expire
 * unanswered, and the expired payment code then checks out as unknown.
 */
package net.calrotia.demo.wallet;

import android.content.Intent;

import net.calrotia.demo.wallet.activity.BlankActivity;
import net.calrotia.demo.wallet.activity.MainActivity;
import net.calrotia.demo.wallet.activity.PoliceActivity;
import net.calrotia.demo.wallet.activity.PosActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Played codes that nobody answers in time. */
public class TimeoutTest extends WalletTest {

    @Override
    protected long timeoutMillis() {
        // WalletTest passes this to the payments server in place of its 60-second default.
        return 1000;
    }

    @Test
    public void anUnansweredPaymentTimesOutAndItsCodeIsGone() {
        // The POS opens with no username extra, and 9 followed by OK requests a payment.
        PosActivity pos = open(PosActivity.class, new Intent(app, PosActivity.class));
        pos.findViewById(R.id.btn_num_9).performClick();
        pos.findViewById(R.id.okButton).performClick();
        waitForVisible(pos, R.id.sendButtonLayout);
        waitForDialog("Payment timeout.");
        waitForVisible(pos, R.id.inputTableLayout);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] heard = server.heard();
        // The code heard before the timeout is detected afterwards, and its checkout ends in the
        // unknown-code dialog.
        main.detectedSTR(heard[0], heard[1], "");
        follow(main, BlankActivity.class);
        waitForDialog("Unknown code.");
    }

    @Test
    public void anUnansweredIdentityRequestTimesOut() {
        PoliceActivity police = open(PoliceActivity.class,
                new Intent(app, PoliceActivity.class).putExtra("username", "Kim"));
        police.findViewById(R.id.okButton).performClick();
        waitForVisible(police, R.id.sendButtonLayout);
        waitForToast("Identity verification is Timeout.");
        waitForVisible(police, R.id.mainButtonLayout);
    }
}
