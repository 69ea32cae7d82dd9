/*
 * Tests remittance. A requester screen plays a code, and each customer who checks it out gets a
 * RemittanceResponseActivity and a row in the requester's list. Paid amounts show on each row and
 * as a total. Cancelling, leaving or closing either removes rows or finishes the customers' cards.
 */
package net.calrotia.demo.wallet;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.calrotia.demo.wallet.activity.RemittanceRequestActivity;
import net.calrotia.demo.wallet.activity.RemittanceResponseActivity;
import net.calrotia.demo.wallet.ui.adapters.RemittanceClientAdapter;
import net.calrotia.demo.wallet.ui.dialogs.RemittanceDialog;

import org.junit.Test;

public class RemittanceTest extends WalletTest {

    /**
     * Set by request and shared by the helpers below.
     */
    private RemittanceRequestActivity requester;
    private ListView list;

    private void request() {
        requester = open(RemittanceRequestActivity.class,
                new Intent(app, RemittanceRequestActivity.class).putExtra("username", "alice"));
        list = requester.findViewById(R.id.listview);
        // The request counts as played once the server has a heard code for it.
        waitFor("the remittance request", () -> server.heard() != null);
    }

    private RemittanceClientAdapter rows() {
        return (RemittanceClientAdapter) list.getAdapter();
    }

    private View row(int position) {
        // Each row is built again from the adapter, so a check sees its current state and not a
        // view kept from earlier.
        return rows().getView(position, null, list);
    }

    /** A customer of that name hears the code and checks it out; the requester lists the customer. */
    private RemittanceResponseActivity customer(String name) {
        // The stored name sets which customer the next checkout lists, so writing it before detect
        // makes each detection a different customer.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("user_name", name).commit();
        // The count before detection is the baseline, and the new customer must add exactly one
        // row.
        int before = rows().getCount();
        RemittanceResponseActivity card = detect(server.heard(), RemittanceResponseActivity.class);
        waitForVisible(card, R.id.btn_layout);
        waitFor("the row of " + name, () -> rows().getCount() == before + 1);
        return card;
    }

    private static void pay(RemittanceResponseActivity card, String amount) {
        card.findViewById(R.id.okButton).performClick();
        // The amount typed into RemittanceDialog, for example "12.50", is what the requester later
        // shows as "$12.50".
        Dialog dialog = waitForShown(RemittanceDialog.class);
        ((EditText) dialog.findViewById(R.id.amount)).setText(amount);
        dialog.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void theRequesterTotalsWhatItsCustomersPay() {
        request();
        RemittanceResponseActivity bob = customer("bob");
        assertEquals("alice", text(bob, R.id.username));
        // Once a customer is listed, the sending layout is hidden and the unpaid row still shows
        // its cancel button.
        assertEquals(View.GONE, requester.findViewById(R.id.sendingLayout).getVisibility());
        assertEquals("bob", text(row(0), R.id.user));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.cancel).getVisibility());
        dropSockets(2);

        pay(bob, "12.50");
        waitForVisible(bob, R.id.complete_layout);
        waitForFinish(bob);
        waitFor("bob's amount", () -> "$12.50".equals(text(requester, R.id.price)));
        assertEquals("$12.50", text(row(0), R.id.price));
        // After paying, the row shows the amount and loses its cancel button.
        assertEquals(View.GONE, row(0).findViewById(R.id.cancel).getVisibility());

        pay(customer("carol"), "7.25");
        // The second customer's 7.25 is added to the first one's 12.50, giving the total $19.75.
        waitFor("the total", () -> "$19.75".equals(text(requester, R.id.price)));

        requester.findViewById(R.id.closeButton).performClick();
        waitForFinish(requester);
    }

    @Test
    public void customersWhoLeaveOrAreDroppedLoseTheirRows() {
        request();
        RemittanceResponseActivity dave = customer("dave");
        RemittanceResponseActivity erin = customer("erin");

        // One customer leaves from their own card; the other is removed with the row's cancel
        // button, which also finishes that customer's card.
        dave.findViewById(R.id.cancelButton).performClick();
        waitForDialog("Remittance is dismissed.");
        waitForFinish(dave);
        waitFor("dave's row to go", () -> rows().getCount() == 1);
        assertEquals("erin", text(row(0), R.id.user));

        row(0).findViewById(R.id.cancel).performClick();
        waitFor("erin's row to go", () -> rows().getCount() == 0);
        waitForDialog("Remittance canceled.");
        waitForFinish(erin);
    }

    @Test
    public void closingRejectsTheCustomersWhoPaidNothing() {
        request();
        RemittanceResponseActivity frank = customer("frank");
        // Closing while a customer has not paid finishes both the requester and that customer's
        // card.
        requester.findViewById(R.id.closeButton).performClick();
        waitForFinish(requester);
        waitForFinish(frank);
    }

    @Test
    public void leavingEitherScreenClosesItsSocket() {
        request();
        RemittanceResponseActivity ivy = customer("ivy");
        // With both screens open, two sockets are up; leaving the card leaves one, and leaving the
        // requester leaves none.
        leave(ivy, 2);
        leave(requester, 1);
    }

    @Test
    public void aDismissedCustomersAmountIsRefused() {
        request();
        RemittanceResponseActivity gina = customer("gina");
        // A second card built from the same intent pays after the first card cancels; the server
        // refuses it and its loading layout stays visible.
        RemittanceResponseActivity again = open(RemittanceResponseActivity.class, gina.getIntent());
        gina.findViewById(R.id.cancelButton).performClick();
        waitForFinish(gina);
        pay(again, "3");
        waitForDialog("No remittance to confirm.");
        assertEquals(View.VISIBLE, again.findViewById(R.id.loading_layout).getVisibility());
    }
}
