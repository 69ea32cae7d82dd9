/*
 * Tests an identity check between a police screen and a citizen's phone. The police screen sends a
 * request, and the citizen checks out the heard code and then confirms or cancels. The
 * confirmation, or a cancel on either side, moves the other side's screen on. Socket counts on the
 * server show that finished or left screens do not reconnect.
 */
package net.calrotia.demo.wallet;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import net.calrotia.demo.wallet.activity.CitizenActivity;
import net.calrotia.demo.wallet.activity.PoliceActivity;

import org.junit.Test;

public class IdentityTest extends WalletTest {

    /**
     * Kept in a field so that tests can drive the police screen after requestAndCheckOut has
     * returned the citizen's card.
     */
    private PoliceActivity police;

    /** The police officer asks for identity and the citizen's phone checks the code out. */
    private CitizenActivity requestAndCheckOut() {
        // The officer is passed in as "Kim"; the citizen's card shows the name and division the
        // server sends.
        police = open(PoliceActivity.class,
                new Intent(app, PoliceActivity.class).putExtra("username", "Kim"));
        police.findViewById(R.id.okButton).performClick();
        waitForVisible(police, R.id.sendButtonLayout);
        CitizenActivity citizen = detect(server.heard(), CitizenActivity.class);
        waitForToast("Arrival Information.");
        waitForVisible(citizen, R.id.btn_layout);
        return citizen;
    }

    @Test
    public void theCitizenConfirmsTheirIdentityToThePolice() throws Exception {
        CitizenActivity citizen = requestAndCheckOut();
        // Both screens hold a socket, and dropping them while the card is open shows the flow
        // survives reconnects.
        dropSockets(2);
        // The opened count after the reconnects is the baseline for checking that closing the
        // police session opens no new socket.
        int opened = server.opened();
        assertEquals("Sgt. Kim", text(citizen, R.id.request_name));
        assertEquals("Traffic Division", text(citizen, R.id.title));

        citizen.findViewById(R.id.okButton).performClick();
        waitForVisible(citizen, R.id.complete_layout);
        waitForFinish(citizen);
        waitForVisible(police, R.id.completedButtonLayout);
        waitFor("the citizen's name", () -> "alice".equals(text(police, R.id.userName)));
        waitForVisible(police, R.id.citizen);

        police.findViewById(R.id.completeButton).performClick();
        waitForVisible(police, R.id.mainButtonLayout);
        assertEquals("Kim", text(police, R.id.userName));
        // The half-second pause gives a closed socket time to reconnect, so an unchanged count
        // means it stayed closed.
        Thread.sleep(500);
        assertEquals("the closed police socket stays closed", opened, server.opened());
    }

    @Test
    public void leavingThePoliceScreenClosesItsSocket() {
        requestAndCheckOut();
        // Two sockets are open, the police screen's and the citizen's; leaving the police screen
        // must bring that down to one.
        leave(police, 2);
    }

    @Test
    public void aPoliceCancelClosesTheCitizensCardAndRefusesItsConfirmation() {
        CitizenActivity citizen = requestAndCheckOut();
        police.findViewById(R.id.sendCancelButton).performClick();
        waitForVisible(police, R.id.mainButtonLayout);
        waitForToast("Identity Verification Canceled.");
        waitForFinish(citizen);

        // A second card built from the same intent shows that, after the police cancel, a
        // confirmation only finishes the card.
        CitizenActivity late = open(CitizenActivity.class, citizen.getIntent());
        waitForVisible(late, R.id.btn_layout);
        late.findViewById(R.id.okButton).performClick();
        waitForFinish(late);
    }

    @Test
    public void theCitizensCancelReturnsThePoliceToTheStart() {
        CitizenActivity citizen = requestAndCheckOut();
        citizen.findViewById(R.id.cancelButton).performClick();
        waitForFinish(citizen);
        waitForToast("Identity verification is Canceled.");
        waitForVisible(police, R.id.mainButtonLayout);
    }
}
