package com.fentaro.familysafe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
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

    /** The password has characters that a URL reserves, so every request must encode it. */
    static final String USER = "ana@example.com", PASSWORD = "secreta & 1+1";

    static ServerCommunicationManager manager() {
        return new ServerCommunicationManager(app().getString(R.string.Server_url), app());
    }

    /** An emptied server with the guardian's account, registered as the app registers it. */
    static User guardian() throws Exception {
        server();
        User user = new User(USER, PASSWORD);
        manager().RegistryMobileAccess(user);
        return user;
    }

    /** Sends a position report as a protected phone does, and returns once the server has read it. */
    static void report(String line) throws Exception {
        try (Socket socket = new Socket("localhost", FamilySafeServer.TCP_PORT)) {
            socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
            socket.shutdownOutput();
            socket.getInputStream().read();
        }
    }

    /** The guardian's map screen, once its phones, positions, POIs and events are loaded. */
    static FamilySafeGuardian map() throws InterruptedException {
        Intent intent = new Intent(app(), FamilySafeGuardian.class).putExtra("User", USER).putExtra("Password", PASSWORD);
        final FamilySafeGuardian map = launch(FamilySafeGuardian.class, intent);
        waitFor(() -> map.eventList != null && map.terminals.get(0).getMapMarker() != null);
        return map;
    }

    /** Hands the child's result back to the activity that started it. */
    static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Whether the view's background is that drawable resource. */
    static boolean shows(View view, int drawable) {
        return view.getBackground().getConstantState() == view.getResources().getDrawable(drawable).getConstantState();
    }

    /** The message of the last dialog shown, or "". */
    static String dialog() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The last activity launched, to take it through the rest of its life. */
    static ActivityController<? extends Activity> launched;

    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        launched = controller;
        return controller.get();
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

    /** The texts of the toasts shown in the app's own toast layout, first to last. */
    static List<String> toasts() {
        List<String> texts = new ArrayList<String>();
        for (Toast toast : shadowOf(app()).getShownToasts())
            if (toast.getView() != null) texts.add(((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
        return texts;
    }

    /** The text of the last toast, in the app's own layout or a plain one. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        return toast.getView() != null ? ((TextView) toast.getView().findViewById(R.id.text)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }
}
