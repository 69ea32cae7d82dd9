package net.calrotia.demo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.calrotia.demo.wallet.activity.BlankActivity;
import net.calrotia.demo.wallet.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import paymentserver.PaymentsServer;

/**
 * Runs the app under Robolectric against the stand-in payments server on 127.0.0.1, with a stored
 * user, the microphone permission and a device id, as a device would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WalletTest {

    protected Application app;
    protected PaymentsServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    protected long timeoutMillis() {
        return 60000;
    }

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PaymentsServer(timeoutMillis());
        server.start(0);
        System.setProperty("wallet.server.url", server.baseUrl());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("user_name", "alice").commit();
    }

    /** Leaves every screen that is still there, so that none keeps its socket. */
    @After
    public void stopServer() throws Exception {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
        server.stop();
    }

    /** Builds and shows a screen, as starting it does; intent may be null. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Leaves a screen that open built, as the back key or the system does, while that many sockets
     * are open; waits until the screen's own socket has closed.
     */
    protected void leave(Activity activity, int open) {
        waitFor("the sockets", () -> server.connected() == open);
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                screen.pause().stop().destroy();
            }
        }
        waitFor(activity.getClass().getSimpleName() + "'s socket to close", () -> server.connected() == open - 1);
    }

    /** The server drops every socket, as a restart does; waits until that many sockets opened again. */
    protected void dropSockets(int reopened) {
        waitFor("the sockets", () -> server.connected() == reopened);
        int before = server.opened();
        server.dropSockets();
        waitFor("the reconnects", () -> server.opened() >= before + reopened);
    }

    /** Lets the UI thread, the animations and the network threads run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForDialog(String message) {
        waitFor("dialog \"" + message + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The dialog of that type that the screen shows, once it is up. */
    protected static <T extends Dialog> T waitForShown(Class<T> type) {
        Dialog[] shown = new Dialog[1];
        waitFor("a " + type.getSimpleName(), () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(dialog) && dialog.isShowing()) {
                    shown[0] = dialog;
                }
            }
            return shown[0] != null;
        });
        return type.cast(shown[0]);
    }

    protected static void waitForToast(String message) {
        waitFor("toast \"" + message + "\"", () -> ShadowToast.showedToast(message));
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static void waitForVisible(Activity activity, int id) {
        waitFor("view " + activity.getResources().getResourceEntryName(id),
                () -> activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    protected static void waitForFinish(Activity activity) {
        waitFor(activity.getClass().getSimpleName() + " to finish", activity::isFinishing);
    }

    /** Builds the screen that the activity starts next, from the intent it started it with. */
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent[] next = new Intent[1];
        waitFor("start of " + screen.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return open(screen, next[0]);
    }

    /** What the app does when the recognizer reports a code: the home screen checks it out. */
    protected <T extends Activity> T detect(String[] heard, Class<T> screen) {
        MainActivity main = open(MainActivity.class, null);
        main.detectedSTR(heard[0], heard[1], "");
        return follow(follow(main, BlankActivity.class), screen);
    }
}
