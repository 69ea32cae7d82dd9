/*
 * Tests credential registration and PIN authentication. The web side opens a session on the
 * server, the phone checks out the code and shows a card, and a PIN entered in PinNumberDialog
 * registers or checks the credential. The card then finishes after a success image, a refusal
 * dialog or a dismissal.
 */
package net.calrotia.demo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.widget.ImageView;

import com.goodiebag.pinview.Pinview;

import net.calrotia.demo.wallet.activity.CredentialCheckoutActivity;
import net.calrotia.demo.wallet.activity.PinNumberDialog;
import net.calrotia.demo.wallet.crypto.SHA;

import org.junit.Test;

public class CredentialTest extends WalletTest {

    /** The web side opens the session; the phone checks its code out and opens the card. */
    private CredentialCheckoutActivity card(String[] heard) {
        // The card can be used only once btn_layout is visible, which is why the helper waits for
        // it.
        CredentialCheckoutActivity card = detect(heard, CredentialCheckoutActivity.class);
        waitForVisible(card, R.id.btn_layout);
        return card;
    }

    private static void enterPin(CredentialCheckoutActivity card, String pin) {
        // OK opens the PIN dialog; the test then enters the whole PIN at once on its Pinview.
        card.findViewById(R.id.okButton).performClick();
        ((Pinview) waitForShown(PinNumberDialog.class).findViewById(R.id.pinview)).setText(pin);
    }

    private CredentialCheckoutActivity register(String pin) {
        CredentialCheckoutActivity card = card(server.openRegistration());
        enterPin(card, pin);
        // Waiting for the image and the finish makes sure registration has completed before a test
        // starts authentication.
        waitForVisible(card, R.id.registration_image);
        waitForFinish(card);
        return card;
    }

    @Test
    public void registrationKeepsTheCredentialOfThePin() {
        CredentialCheckoutActivity card = card(server.openRegistration());
        assertEquals("registration", text(card, R.id.title));
        assertNotEquals(null, ((ImageView) card.findViewById(R.id.auth_04)).getDrawable());
        // Dropping the one open socket before the PIN is entered shows that registration still
        // completes after the card reconnects.
        dropSockets(1);

        enterPin(card, "1234");
        waitForVisible(card, R.id.paid);
        waitForVisible(card, R.id.registration_image);
        waitForFinish(card);
        assertEquals("alice", card.getPreferences(Activity.MODE_PRIVATE).getString("username", null));
        // The stored PIN is the SHA-256 of the device id set in WalletTest, a hyphen and the PIN:
        // "a1b2c3d4" and "1234" give the hash of "a1b2c3d4-1234".
        assertEquals(SHA.sha256("a1b2c3d4-1234"), card.getPreferences(Activity.MODE_PRIVATE).getString("pinNumber", null));
    }

    @Test
    public void theRegisteredPinAuthenticates() {
        register("1234");
        CredentialCheckoutActivity card = card(server.openAuthentication());
        assertEquals("authentication", text(card, R.id.title));
        enterPin(card, "1234");
        waitForVisible(card, R.id.authentication_image);
        waitForFinish(card);
    }

    @Test
    public void aWrongPinIsRefused() {
        register("1234");
        CredentialCheckoutActivity card = card(server.openAuthentication());
        // A PIN other than the registered one ends in a refusal dialog and a finished card.
        enterPin(card, "4321");
        waitForDialog("Authentication failed.");
        waitForFinish(card);
    }

    @Test
    public void authenticationWithNothingRegisteredIsDismissed() {
        CredentialCheckoutActivity card = card(server.openAuthentication());
        enterPin(card, "1234");
        // With nothing registered, both the missing-registration dialog and the dismissal dialog
        // must show before the card finishes.
        waitForDialog("No registered authentication information");
        waitForDialog("Credential authentication is dismissed.");
        waitForFinish(card);
    }

    @Test
    public void cancelDismissesTheSession() {
        CredentialCheckoutActivity card = card(server.openRegistration());
        card.findViewById(R.id.cancelButton).performClick();
        waitForDialog("Credential registration is dismissed.");
        waitForFinish(card);
    }
}
