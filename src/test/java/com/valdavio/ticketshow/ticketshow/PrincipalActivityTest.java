/*
 * Robolectric tests of the splash screen and the main activity. The splash tests seed shared
 * preferences, build SplashActivity and advance the main looper's clock, then check what the
 * splash cleared and when it started PrincipalActivity. The drawer, menu and back tests start the
 * app through the base class, trigger a navigation item, the log-out option or the back key, and
 * check which fragment is shown afterwards. The helpers prefs, view, settle, startApp, current and
 * login, and the activity field, come from AppTestBase. select performs a drawer item and then
 * calls settle.
 */
package com.valdavio.ticketshow.ticketshow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrincipalActivityTest extends AppTestBase {

    private SplashActivity splash() {
        // Seeds both a user and a cached events list, so the tests can tell which of the two the
        // splash clears. commit writes synchronously, so both values are stored before setup
        // creates and resumes the activity.
        prefs().edit().putString("usuario", "ana").putString("jsonstrong", "{\"Eventos\":[]}").commit();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        return controller.get();
    }

    @Test
    public void splashClearsTheSessionAndCacheThenOpensHomeAfterThreeSeconds() {
        SplashActivity splash = splash();
        // An empty string rather than the null default shows that the keys were overwritten with
        // "", not removed.
        assertEquals("", prefs().getString("usuario", null));
        assertEquals("", prefs().getString("jsonstrong", null));

        // Running 2900 ms and then 200 ms more brackets the delay: the splash has not finished
        // before 3 s, and by 3100 ms it has finished and started PrincipalActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashOpensHomeOnceAcrossResumesAndNotAfterLeaving() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // A pause and resume must not schedule a second start. getNextStartedActivity consumes the
        // recorded intent, so after 3100 ms exactly one start is found and the next call gives
        // null.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // A splash that is paused before the delay runs out must neither finish nor start
        // anything.
        controller = Robolectric.buildActivity(SplashActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void splashKeepsTheCachedEventsOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. The user is still cleared, but the
        // cached events JSON must survive unchanged.
        shadowOf(cm).setActiveNetworkInfo(null);
        splash();
        assertEquals("", prefs().getString("usuario", null));
        assertEquals("{\"Eventos\":[]}", prefs().getString("jsonstrong", null));
    }

    /**
     * Performs the drawer item through the NavigationView menu, as a tap on it would, then calls
     * settle before the caller inspects the current fragment.
     */
    private void select(int id) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    @Test
    public void drawerOpensEachScreenAndLoginWithoutSession() {
        startApp();
        Menu drawer = ((NavigationView) view(R.id.nav_view)).getMenu();
        // Without a session, the second drawer item carries the login screen's title and the
        // log-out option is hidden.
        assertEquals(activity.getString(R.string.fragment_login_title), drawer.getItem(1).getTitle().toString());
        Menu options = ((Toolbar) view(R.id.toolbar)).getMenu();
        assertFalse(options.findItem(R.id.cerrar_sesion).isVisible());
        assertTrue(current() instanceof FragmentEventosTabs);

        // Visits login, puntos and noticias in turn, then goes back to home, to check that each
        // item replaces the fragment and that home returns to the event tabs.
        select(R.id.nav_sesion);
        assertTrue(current() instanceof FragmentLogin);
        select(R.id.nav_puntos);
        assertTrue(current() instanceof FragmentPuntosTabs);
        select(R.id.nav_noticias);
        assertTrue(current() instanceof FragmentNoticias);
        select(R.id.nav_home);
        assertTrue(current() instanceof FragmentEventosTabs);
    }

    @Test
    public void drawerOpensTheProfileWithSession() throws Exception {
        // Logging in before startApp makes the activity start with a session. The log-out option
        // is then shown, and the second drawer item takes the nav_sesion title and leads to the
        // profile instead of the login screen.
        login("ana@correo.com", "clave123");
        startApp();
        assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.cerrar_sesion).isVisible());
        assertEquals(activity.getString(R.string.nav_sesion),
                ((NavigationView) view(R.id.nav_view)).getMenu().getItem(1).getTitle().toString());
        select(R.id.nav_sesion);
        assertTrue(current() instanceof FragmentPerfil);
    }

    @Test
    public void logOutClearsTheUserAndRestartsOnHome() throws Exception {
        login("ana@correo.com", "clave123");
        startApp();
        // clickMenuItem returns true only if the activity handled the item. After that,
        // jsonUsuario must be reset to "", a toast must confirm the log-out, and the activity must
        // finish after starting a fresh PrincipalActivity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.cerrar_sesion));
        assertEquals("", prefs().getString("jsonUsuario", null));
        assertEquals("La sesion ha sido cerrada exitosamente", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void backOnHomeAsksAndNoKeepsTheApp() {
        startApp();
        // Back on the home screen shows a confirmation dialog instead of leaving the app.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.salir), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.afirmacion), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button must close the dialog without finishing the activity, and home must
        // stay on the event tabs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(current() instanceof FragmentEventosTabs);
    }
}
