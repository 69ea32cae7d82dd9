/*
 * Tests what the home screen does at launch, using the stored user, microphone permission and
 * device id that WalletTest sets before each test. With no stored user it hands over to
 * registration and returns showing the chosen name. Setting it up starts the recognizer, which
 * reports the licence refusal in a dialog. A denied microphone permission is requested a single
 * time across a pause and resume, and each home button starts its own screen with the user name as
 * an extra.
 */
package net.calrotia.demo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import net.calrotia.demo.wallet.activity.MainActivity;
import net.calrotia.demo.wallet.activity.PoliceActivity;
import net.calrotia.demo.wallet.activity.PosActivity;
import net.calrotia.demo.wallet.activity.RegisterUserActivity;
import net.calrotia.demo.wallet.activity.RemittanceRequestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class AppStartTest extends WalletTest {

    @Test
    public void firstStartRegistersTheUserAndShowsTheName() {
        // Clearing the preferences removes the user that WalletTest stored, so the home screen
        // finishes at once and starts registration.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        RegisterUserActivity register = follow(first, RegisterUserActivity.class);

        Button button = register.findViewById(R.id.register);
        EditText name = register.findViewById(R.id.user_name);
        // The register button stays disabled while the name is empty, and a space key alone does
        // not enable it.
        assertFalse(button.isEnabled());
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertFalse(button.isEnabled());

        // The key-up after setting the text mirrors typing a name; the button is expected enabled
        // only after both steps.
        name.setText("bob");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B));
        assertTrue(button.isEnabled());
        button.performClick();
        assertTrue(register.isFinishing());

        // Registration finishes and starts a fresh home screen, which now stays open and shows the
        // stored name.
        MainActivity main = follow(register, MainActivity.class);
        assertFalse(main.isFinishing());
        assertEquals("bob", text(main, R.id.pub_target));
    }

    @Test
    public void theRecognizerRefusesTheMissingLicence() {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForDialog("Empty License");
    }

    @Test
    public void aRefusedMicrophoneIsAskedForOnlyOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric keeps the last request object, so finding the same object after pause and
        // resume shows the screen did not ask again.
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        main.pause().resume();
        assertSame(asked, shadowOf(main.get()).getLastRequestedPermission());
    }

    @Test
    public void homeButtonsOpenTheirScreensWithTheUser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The arrays pair by index: the first button opens the remittance request screen, the
        // second the police screen and the third the POS screen, each with "alice" under
        // "username".
        int[] buttons = {R.id.selectCard, R.id.forwardBtn, R.id.backwardBtn};
        Class<?>[] screens = {RemittanceRequestActivity.class, PoliceActivity.class, PosActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("alice", next.getStringExtra("username"));
        }
    }
}
