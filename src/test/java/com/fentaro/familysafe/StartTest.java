/*
 * Checks the first steps of a fresh install: LoginActivity leads to InitialSelectionActivity with
 * both role buttons shown, and each button leads to its role's screen. Each step to a next
 * activity goes through Host.follow, which launches the intent the app started last, so the tests
 * depend on which activity starts which.
 */
package com.fentaro.familysafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallChoosesGuardianOrProtectedPhone() throws Exception {
        Host.launch(LoginActivity.class, null);
        InitialSelectionActivity selection = Host.follow();
        assertTrue(selection.findViewById(R.id.buttonGuardian).isShown());
        assertTrue(selection.findViewById(R.id.buttonProtegido).isShown());
    }

    @Test
    public void guardianGoesOnToRegistration() throws Exception {
        InitialSelectionActivity selection = Host.launch(InitialSelectionActivity.class, null);
        selection.findViewById(R.id.buttonGuardian).performClick();
        assertEquals(LoginActivity.USER_TYPE_GUARDIAN, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("USER_TYPE", 0));
        // The click starts one activity, and that activity starts RegistryActivity when it is set
        // up, so follow is called twice to reach the registration screen.
        Host.follow();
        assertTrue(Host.follow() instanceof RegistryActivity);
    }

    @Test
    public void protectedPhoneGoesOnToItsOwnScreen() throws Exception {
        InitialSelectionActivity selection = Host.launch(InitialSelectionActivity.class, null);
        selection.findViewById(R.id.buttonProtegido).performClick();
        Host.follow();
        assertTrue(Host.follow() instanceof ProtegidoActivity);
        // Choosing the protected phone must also start the daemon service; getNextStartedService
        // returns the next started service not yet taken from Robolectric's queue.
        assertEquals(FamilySafeProtegidoDaemon.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }
}
