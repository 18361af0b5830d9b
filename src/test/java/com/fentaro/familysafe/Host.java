package com.fentaro.familysafe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.FamilySafeServer;

/** Does the host's part for the tests and the start command: it starts what the app asks for and runs its main thread. */
public class Host {

    /** The server stand-in, running in this process and emptied. */
    static FamilySafeServer server() throws Exception {
        FamilySafeServer server = FamilySafeServer.start();
        server.reset();
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the activity that the app asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow() throws Exception {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) throw new AssertionError("no activity was started");
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return (T) launch(activity, next);
    }

    /** Runs the main thread until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** The text of the last toast, the app's own toast layout or a plain one. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() != null) return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }
}
