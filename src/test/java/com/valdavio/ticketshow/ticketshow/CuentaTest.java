/*
 * Exercises the account screens reached from the navigation drawer: login, password recovery, and
 * the profile's data, mail and password forms. Each test starts the app with startApp and moves
 * between screens with drawer menu actions and button clicks. It then checks the toolbar title,
 * field errors, the latest toast, the jsonUsuario preference and which fragment is current. The
 * profile tests log in through the base class's login helper before startApp, so the session item
 * opens FragmentPerfil. The same helper called after a change returns a JSON object whose fields
 * are compared with the new values.
 */
package com.valdavio.ticketshow.ticketshow;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CuentaTest extends AppTestBase {

    /**
     * Fires the drawer item as if it were tapped, then settles, so the fragment swap it starts is
     * done before the caller looks up views.
     */
    private void select(int id) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private EditText type(int id, String text) {
        EditText edit = (EditText) view(id);
        edit.setText(text);
        return edit;
    }

    /**
     * String.valueOf turns a missing error into the text "null", so a comparison fails instead of
     * throwing when no error was set.
     */
    private String error(int id) {
        return String.valueOf(((EditText) view(id)).getError());
    }

    /**
     * Logs in as the seed user before the app starts, so selecting the session item lands on the
     * profile instead of the login form.
     */
    private void profile() throws Exception {
        login("ana@correo.com", "clave123");
        startApp();
        select(R.id.nav_sesion);
    }

    @Test
    public void loginStoresTheUserAndRestartsWithTheSession() throws Exception {
        startApp();
        select(R.id.nav_sesion);
        assertEquals(activity.getString(R.string.fragment_login_title), activity.getSupportActionBar().getTitle());
        assertFalse(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());
        type(R.id.textCorreo, "luis@correo.com");
        type(R.id.textClave, "clave456");
        click(view(R.id.buttonIngresar));

        // Logging in as the second seed user stores that user's JSON under jsonUsuario, and the
        // activity then finishes and starts itself again.
        assertEquals("Vera Castro", new JSONObject(prefs().getString("jsonUsuario", "")).getString("Apellidos"));
        assertTrue(activity.isFinishing());
        // The restart intent is replayed into a fresh PrincipalActivity that replaces the field,
        // so the helpers look up views in the new screen.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        activity = Robolectric.buildActivity(PrincipalActivity.class, restart).setup().get();
        settle();
        // With a stored session the toolbar offers the close-session item, and the session item
        // now opens the profile filled with that user's data.
        assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.cerrar_sesion).isVisible());
        select(R.id.nav_sesion);
        assertTrue(current() instanceof FragmentPerfil);
        String shown = texts(current().getView()).toString();
        assertTrue(shown, shown.contains("Luis Alberto Vera Castro") && shown.contains("0918765439")
                && shown.contains("luis@correo.com") && shown.contains("0987654321") && shown.contains("Guayaquil"));
    }

    @Test
    public void loginRefusesEmptyFieldsWrongClaveAndNoConnection() {
        startApp();
        select(R.id.nav_sesion);
        // Submitting with both fields empty sets a required error on each field.
        click(view(R.id.buttonIngresar));
        assertEquals(activity.getString(R.string.error_correo_required), error(R.id.textCorreo));
        assertEquals(activity.getString(R.string.error_clave_required), error(R.id.textClave));

        type(R.id.textCorreo, "ana@correo.com");
        type(R.id.textClave, "clave456");
        click(view(R.id.buttonIngresar));
        // A wrong clave only shows a toast: nothing is stored and the activity stays open.
        assertEquals("Correo o clave incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("jsonUsuario", ""));
        assertFalse(activity.isFinishing());

        // With no active network even the right credentials fail, with the no-connection toast and
        // still no stored user.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(R.id.textClave, "clave123");
        click(view(R.id.buttonIngresar));
        assertEquals(activity.getString(R.string.no_conexion), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("jsonUsuario", ""));
    }

    @Test
    public void recoverPasswordGoesBackToLoginOnlyForAKnownMail() {
        startApp();
        select(R.id.nav_sesion);
        // Back from the recovery form returns to the login form, so the recovery form was pushed
        // on the back stack.
        click(view(R.id.buttonRecuperar));
        assertTrue(current() instanceof FragmentRecuperarClave);
        activity.onBackPressed();
        settle();
        assertTrue(current() instanceof FragmentLogin);

        click(view(R.id.buttonRecuperar));
        type(R.id.textCorreo, "nadie@correo.com");
        click(view(R.id.buttonCambiar));
        // An unknown mail keeps the recovery form open, while a registered one shows a toast and
        // goes back to login.
        assertEquals("El correo no está registrado", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof FragmentRecuperarClave);

        type(R.id.textCorreo, "ana@correo.com");
        click(view(R.id.buttonCambiar));
        assertEquals("Se enviaron las instrucciones para recuperar su clave a su correo", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof FragmentLogin);
    }

    @Test
    public void updateDataFromTheProfileStoresCityAndSeptember() throws Exception {
        profile();
        click(view(R.id.buttonActualizar));
        assertTrue(current() instanceof FragmentActualizar);
        EditText ciudad = (EditText) view(R.id.editCiudad);
        // The form opens filled with the stored city and birth month.
        assertEquals("Quito", ciudad.getText().toString());
        assertEquals("Mayo", ((Spinner) view(R.id.spinnerMes)).getSelectedItem().toString());
        // An empty city blocks the update with a toast, and the form stays.
        ciudad.setText("");
        click(view(R.id.buttonActualizar));
        assertEquals(activity.getString(R.string.error_fields_required), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof FragmentActualizar);

        // Spinner index 8 is the ninth month, so with day 14 and year 1990 unchanged FechaNac
        // becomes 1990-09-14. The same values come back from a new login.
        ciudad.setText("Cuenca");
        ((Spinner) view(R.id.spinnerMes)).setSelection(8);
        click(view(R.id.buttonActualizar));
        assertTrue(current() instanceof FragmentPerfil);
        JSONObject stored = new JSONObject(prefs().getString("jsonUsuario", ""));
        assertEquals("Cuenca", stored.getString("Ciudad"));
        assertEquals("1990-09-14", stored.getString("FechaNac"));
        assertTrue(texts(current().getView()).toString().contains("Cuenca"));
        JSONObject server = login("ana@correo.com", "clave123");
        assertEquals("Cuenca", server.getString("Ciudad"));
        assertEquals("1990-09-14", server.getString("FechaNac"));
    }

    @Test
    public void updateMailRefusesEmptyAndTakenMailsAndStoresANewOne() throws Exception {
        profile();
        click(view(R.id.buttonCorreo));
        assertTrue(current() instanceof FragmentActualizarCorreo);
        EditText correo = (EditText) view(R.id.textCorreo);
        // An empty mail gets the required error, and a mail already used by the other seed user
        // shows a toast and marks the field as incorrect.
        click(view(R.id.buttonCambiar));
        assertEquals(activity.getString(R.string.error_correo_required), error(R.id.textCorreo));

        correo.setText("luis@correo.com");
        click(view(R.id.buttonCambiar));
        assertEquals("El correo ya está registrado", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.error_incorrect_data), error(R.id.textCorreo));

        correo.setText("ana.nueva@correo.com");
        click(view(R.id.buttonCambiar));
        // After the change, the unchanged clave logs in with the new mail and returns the same
        // user ID 1.
        assertEquals("Correo actualizado", ShadowToast.getTextOfLatestToast());
        assertEquals("1", login("ana.nueva@correo.com", "clave123").getString("ID"));
    }

    @Test
    public void changePasswordNeedsTheCurrentOneAndTheNewOneLogsIn() throws Exception {
        profile();
        click(view(R.id.buttonClave));
        assertTrue(current() instanceof FragmentCambiarClave);
        // With both fields empty, the current clave gets the required error and the new one gets
        // its own message.
        click(view(R.id.buttonCambiar));
        assertEquals(activity.getString(R.string.error_clave_required), error(R.id.textClave));
        assertEquals(activity.getString(R.string.fragment_cambiar_clave_error_nueva), error(R.id.textNueva));

        type(R.id.textClave, "clave456");
        // The new clave contains a space, so the later login passes it percent-encoded as
        // nueva%20789.
        type(R.id.textNueva, "nueva 789");
        click(view(R.id.buttonCambiar));
        // A wrong current clave shows a toast and keeps the form open.
        assertEquals("La clave actual no es correcta", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof FragmentCambiarClave);

        type(R.id.textClave, "clave123");
        click(view(R.id.buttonCambiar));
        assertEquals("Clave cambiada correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof FragmentPerfil);
        assertEquals("1", login("ana@correo.com", "nueva%20789").getString("ID"));

        // Reopening the form and pressing back returns to the profile.
        click(view(R.id.buttonClave));
        activity.onBackPressed();
        settle();
        assertTrue(current() instanceof FragmentPerfil);
    }
}
