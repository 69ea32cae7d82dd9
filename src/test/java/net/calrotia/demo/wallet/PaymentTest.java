/*
 * Tests mobile POS payments and web payment cards. The POS pad builds an amount, and OK plays a
 * code that the customer's phone checks out into a PaymentActivity. Confirming or cancelling on
 * either side moves both screens on. It also covers socket reconnects, stopping the earlier sonar
 * on a reconnect, refusing a second confirmation, the matching images of a web payment and the
 * HTTP error when the server is down.
 */
package net.calrotia.demo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import net.calrotia.demo.wallet.activity.PaymentActivity;
import net.calrotia.demo.wallet.activity.PosActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class PaymentTest extends WalletTest {

    /**
     * The POS gets "alice" as its username extra, just as the home screen's POS button passes the
     * user.
     */
    private PosActivity pos() {
        return open(PosActivity.class,
                new Intent(app, PosActivity.class).putExtra("username", "alice"));
    }

    private static void press(PosActivity pos, int... buttons) {
        for (int button : buttons) {
            pos.findViewById(button).performClick();
        }
    }

    /** The POS asks for 12.34 and plays its code; returns the customer's card for that code. */
    private PaymentActivity requestAndCheckOut(PosActivity pos) {
        // Digits shift in from the right, so 1, 2, 3 and 4 make 12.34, which the customer's card
        // later shows as "$ 12.34".
        press(pos, R.id.btn_num_1, R.id.btn_num_2, R.id.btn_num_3, R.id.btn_num_4, R.id.okButton);
        waitForVisible(pos, R.id.sendButtonLayout);
        PaymentActivity card = detect(server.heard(), PaymentActivity.class);
        waitForDialog("Arrival information.");
        waitForVisible(card, R.id.btn_layout);
        return card;
    }

    @Test
    public void posPaymentIsPaidByTheCustomer() throws Exception {
        PosActivity pos = pos();
        PaymentActivity card = requestAndCheckOut(pos);
        // Two sockets, the POS's and the card's, are dropped, and both must reconnect before the
        // customer confirms.
        dropSockets(2);
        int opened = server.opened();
        assertEquals("Mobile POS", text(card, R.id.title));
        assertEquals("$ 12.34", text(card, R.id.price));
        // The matching-code layout stays hidden for a POS payment; the web payment test expects it
        // to show.
        assertEquals(View.GONE, card.findViewById(R.id.match_layout).getVisibility());

        card.findViewById(R.id.okButton).performClick();
        waitForVisible(card, R.id.transaction_complete_image);
        waitForFinish(card);
        waitForVisible(pos, R.id.paid_complete);
        waitForVisible(pos, R.id.completedButtonLayout);

        pos.findViewById(R.id.closeButton).performClick();
        waitForVisible(pos, R.id.inputTableLayout);
        assertEquals("$0.00", text(pos, R.id.price));
        // The pause gives the closed POS socket time to reconnect, so an unchanged opened count
        // means it stayed closed.
        Thread.sleep(500);
        assertEquals("the closed POS socket stays closed", opened, server.opened());
    }

    @Test
    public void aReconnectStopsTheEarlierSonar() {
        PosActivity pos = pos();
        press(pos, R.id.btn_num_1, R.id.okButton);
        // sonarSoundEffect is read by reflection and becomes non-null once the requested code
        // starts playing.
        waitFor("the sonar", () -> ReflectionHelpers.getField(pos, "sonarSoundEffect") != null);
        MediaPlayer first = ReflectionHelpers.getField(pos, "sonarSoundEffect");
        // Dropping the POS's single socket makes it reconnect and set a new player; the earlier
        // one must no longer be in the STARTED state.
        dropSockets(1);
        waitFor("the next sonar", () -> ReflectionHelpers.getField(pos, "sonarSoundEffect") != first);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
    }

    @Test
    public void leavingThePosClosesItsSocket() {
        PosActivity pos = pos();
        requestAndCheckOut(pos);
        // The POS and the card each hold a socket, and leaving the POS must close only its own.
        leave(pos, 2);
    }

    @Test
    public void numberPadShiftsDigitsInFromTheRight() {
        PosActivity pos = pos();
        View ok = pos.findViewById(R.id.okButton);
        // A leading 0 leaves $0.00 and OK disabled. Then 5 gives $0.05 and enables OK, 7 gives
        // $0.57, 00 shifts two places to $57.00, and clear returns to $0.00.
        press(pos, R.id.btn_num_0);
        assertEquals("$0.00", text(pos, R.id.price));
        assertFalse(ok.isEnabled());
        press(pos, R.id.btn_num_5);
        assertEquals("$0.05", text(pos, R.id.price));
        assertTrue(ok.isEnabled());
        press(pos, R.id.btn_num_7, R.id.btn_double_zero);
        assertEquals("$57.00", text(pos, R.id.price));
        press(pos, R.id.btn_clear);
        assertEquals("$0.00", text(pos, R.id.price));
        assertFalse(ok.isEnabled());
    }

    @Test
    public void posCancelClosesTheCustomersCard() {
        PosActivity pos = pos();
        PaymentActivity card = requestAndCheckOut(pos);
        pos.findViewById(R.id.sendCancelButton).performClick();
        waitForVisible(pos, R.id.inputTableLayout);
        waitForDialog("Payment Canceled.");
        waitForFinish(card);
    }

    @Test
    public void customerCancelReturnsThePosToItsPad() {
        PosActivity pos = pos();
        PaymentActivity card = requestAndCheckOut(pos);
        card.findViewById(R.id.cancelButton).performClick();
        waitForFinish(card);
        waitForVisible(pos, R.id.inputTableLayout);
        waitForDialog("Payment canceled.");
    }

    @Test
    public void aCardConfirmedTwiceIsRefusedWithTheServersMessage() {
        PaymentActivity card = requestAndCheckOut(pos());
        // A second card from the same intent repeats the checkout; once the first confirms, the
        // second is refused with the server's message.
        PaymentActivity again = open(PaymentActivity.class, card.getIntent());
        card.findViewById(R.id.okButton).performClick();
        waitForFinish(card);
        again.findViewById(R.id.okButton).performClick();
        waitForDialog("No payment to confirm.");
        waitForFinish(again);
    }

    @Test
    public void webPaymentShowsTheMatchingCode() {
        // openWebPayment returns the code and hmac that the web page would play, and "19.75" comes
        // back formatted as "$19.75".
        PaymentActivity card = detect(server.openWebPayment("Web Shop", "19.75"), PaymentActivity.class);
        waitForVisible(card, R.id.match_layout);
        assertEquals("Web Shop", text(card, R.id.title));
        assertEquals("$19.75", text(card, R.id.price));
        // Each of the five matching images must hold a bitmap, and the json bundle extra must
        // carry a matchingCode.
        int[] images = {R.id.auth_00, R.id.auth_01, R.id.auth_02, R.id.auth_03, R.id.auth_04};
        for (int image : images) {
            assertTrue(((ImageView) card.findViewById(image)).getDrawable() instanceof BitmapDrawable);
        }
        assertNotEquals(null, card.getIntent().getBundleExtra("json").getString("matchingCode"));
    }

    @Test
    public void posShowsTheHttpErrorWhenTheServerIsDown() throws Exception {
        // The server is stopped before the POS opens, so the request fails, the error dialog shows
        // and the pad stays visible.
        server.stop();
        PosActivity pos = pos();
        press(pos, R.id.btn_num_1, R.id.okButton);
        waitForDialog("Network Error");
        assertEquals(View.VISIBLE, pos.findViewById(R.id.inputTableLayout).getVisibility());
    }
}
