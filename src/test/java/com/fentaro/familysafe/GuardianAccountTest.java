package com.fentaro.familysafe;

import static com.fentaro.familysafe.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GuardianAccountTest {

    private RegistryActivity register(String user, String password) {
        RegistryActivity registry = launch(RegistryActivity.class, null);
        type(registry, R.id.editTextUser, user);
        type(registry, R.id.editTextPassword, password);
        registry.findViewById(R.id.button1).performClick();
        return registry;
    }

    @Test
    public void registrationSavesRegisteredAndLeadsToLogin() throws Exception {
        server();
        final RegistryActivity registry = register(USER, PASSWORD);
        waitFor(() -> registry.findViewById(R.id.buttonStart).getVisibility() == View.VISIBLE);
        assertEquals(registry.getString(R.string.Registro_completado), toast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("REGISTERED", false));
        registry.findViewById(R.id.buttonStart).performClick();
        assertTrue(registry.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationOfAnExistingNameOrAnEmptyFieldFails() throws Exception {
        guardian();
        register(USER, "otra");
        waitFor(() -> app().getString(R.string.Ya_existe_usuario_con_ese_correo).equals(toast()));
        register("luis@example.com", "");
        waitFor(() -> app().getString(R.string.Error_alta).equals(toast()));
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("REGISTERED", false));
    }

    @Test
    public void loginRemembersTheUserAndThenStartsByItself() throws Exception {
        guardian();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("USER_TYPE", 1).putBoolean("REGISTERED", true).commit();
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.editTextUser, USER);
        type(login, R.id.editTextPassword, PASSWORD);
        ((CheckBox) login.findViewById(R.id.checkBox1)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.checkBox2)).setChecked(true);
        login.findViewById(R.id.button1).performClick();
        final FamilySafeGuardian map = follow();
        waitFor(() -> map.terminals != null);
        assertTrue(!map.isFinishing());

        // The next start logs in by itself with the saved user and password.
        launch(LoginActivity.class, null);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(FamilySafeGuardian.class.getName(), next.getComponent().getClassName());
        assertEquals(USER, next.getStringExtra("User"));
        assertEquals(PASSWORD, next.getStringExtra("Password"));

        // Coming back from the map, the login screen shows them filled in.
        LoginActivity again = launch(LoginActivity.class, new Intent(app(), LoginActivity.class).putExtra("AutoLogin", "false"));
        assertEquals(USER, text(again, R.id.editTextUser));
        assertEquals(PASSWORD, text(again, R.id.editTextPassword));
    }

    @Test
    public void loginWithoutRememberingKeepsNoPassword() throws Exception {
        guardian();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("USER_TYPE", 1).putBoolean("REGISTERED", true).commit();
        try (FileOutputStream userdata = app().openFileOutput("userdata", Context.MODE_PRIVATE)) {
            userdata.write((USER + "\r\nantigua").getBytes());
        }
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.editTextUser, USER);
        type(login, R.id.editTextPassword, PASSWORD);
        login.findViewById(R.id.button1).performClick();
        assertFalse(new File(app().getFilesDir(), "userdata").exists());
        assertEquals(PASSWORD, shadowOf(app()).getNextStartedActivity().getStringExtra("Password"));
    }

    private void assertLoginRefused(String password, int message) throws Exception {
        Intent intent = new Intent(app(), FamilySafeGuardian.class).putExtra("User", USER).putExtra("Password", password);
        final FamilySafeGuardian map = launch(FamilySafeGuardian.class, intent);
        // The account check and the first download each answer.
        waitFor(() -> map.isFinishing() && toasts().size() == 2);
        assertEquals(app().getString(message), toasts().get(0));
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordReturnsToLogin() throws Exception {
        guardian();
        assertLoginRefused("mala", R.string.UsrPasIncorrecta);
    }

    @Test
    public void expiredAccountIsRefused() throws Exception {
        guardian();
        standin.FamilySafeServer.start().setExpiry(USER, new Date(System.currentTimeMillis() - 1000));
        assertLoginRefused(PASSWORD, R.string.Error_expiracion);
        assertFalse(toasts().contains(app().getString(R.string.UsrPasIncorrecta)));
    }
}
