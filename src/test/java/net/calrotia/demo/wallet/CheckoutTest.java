/*
 * Tests how the home screen checks out a detected code through BlankActivity. An unknown code and
 * an unreachable server each end in a dialog and a finished BlankActivity. One fixed code goes
 * straight to ZeroResponseActivity with no server at all.
 */
package net.calrotia.demo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.calrotia.demo.wallet.activity.BlankActivity;
import net.calrotia.demo.wallet.activity.MainActivity;
import net.calrotia.demo.wallet.activity.ZeroResponseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CheckoutTest extends WalletTest {

    /**
     * Passes a code and hmac to detectedSTR, as the recognizer would, and returns the
     * BlankActivity the home screen starts for the checkout.
     */
    private BlankActivity checkOut(String code, String hmac) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.detectedSTR(code, hmac, "");
        return follow(main, BlankActivity.class);
    }

    @Test
    public void anUnknownCodeShowsTheServersMessage() {
        String[] heard = server.openWebPayment("Web Shop", "1.00");
        // Only the hmac of the open web payment is kept; the code is one the server does not know.
        BlankActivity blank = checkOut("123456789", heard[1]);
        waitForDialog("Unknown code.");
        waitForFinish(blank);
        assertNull(shadowOf(blank).getNextStartedActivity());
    }

    @Test
    public void aFailedCheckoutShowsTheHttpError() throws Exception {
        String[] heard = server.openWebPayment("Web Shop", "1.00");
        // Stopping the server after the payment is opened leaves a valid code whose checkout
        // cannot connect.
        server.stop();
        BlankActivity blank = checkOut(heard[0], heard[1]);
        waitForDialog("Network Error");
        waitForFinish(blank);
    }

    @Test
    public void theStaticCodeOpensTheZeroResponseScreenWithoutTheServer() throws Exception {
        // The server is stopped first, so reaching ZeroResponseActivity shows that "000004999"
        // needs no network.
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.detectedSTR("000004999", "", "");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ZeroResponseActivity.class.getName(), next.getComponent().getClassName());
    }
}
