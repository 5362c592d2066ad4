/*
 * Checks the purchase history reached from the profile: a tab per purchase tipo, the cards in each
 * tab, the ticket lines of one purchase and the barcode of a picked-up ticket. openHistory logs in
 * as the seed user, starts the app and goes from the drawer's session item to the history button.
 * cards reads the list that makes up a pager page, and tickets reads the lines of the open
 * purchase. The tests move from card to lines to barcode, and check that back walks the same way
 * out.
 */
package com.valdavio.ticketshow.ticketshow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistorialTest extends AppTestBase {

    /** Logged in as the seed user, opens the history from the drawer's profile. */
    private void openHistory() throws Exception {
        login("ana@correo.com", "clave123");
        startApp();
        historyFromProfile();
    }

    private void historyFromProfile() {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sesion, 0);
        settle();
        click(view(R.id.buttonHistorial));
    }

    /** The cards of the history tab at index page. */
    private List<View> cards(int page) {
        // The page is cast straight to RecyclerView, so each history page's view is the list
        // itself.
        ViewPager pager = (ViewPager) view(R.id.pager);
        return rows((RecyclerView) pager.getChildAt(page));
    }

    private List<View> tickets() {
        return rows((RecyclerView) view(R.id.recycler_view));
    }

    /** Opens the Hamlet purchase (picked up, one line) and its barcode. */
    private void openHamletBarcode() throws Exception {
        openHistory();
        // Tab 1 is Punto de venta, whose only card is the Hamlet purchase.
        click(cards(1).get(0));
        click(tickets().get(0).findViewById(R.id.button));
    }

    @Test
    public void historyShowsThePurchasesByTipoWithTheirCards() throws Exception {
        openHistory();
        assertEquals(activity.getString(R.string.fragment_historial_title), activity.getSupportActionBar().getTitle());
        assertFalse(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());

        // The tabs come in the order Web, then Punto de venta.
        TabLayout tabs = (TabLayout) view(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Web", tabs.getTabAt(0).getText());
        assertEquals("Punto de venta", tabs.getTabAt(1).getText());

        List<View> web = cards(0);
        assertEquals(2, web.size());
        List<String> jazz = texts(web.get(0));
        // The home-delivered Jazz card lists insurance, safety and delivery lines with their
        // amounts, plus the delivery name and place, and has no pickup line.
        assertTrue(jazz.containsAll(Arrays.asList("Festival de Jazz Quito", "$85.00",
                activity.getString(R.string.seguro), "$3.00", activity.getString(R.string.safety), "$1.00",
                activity.getString(R.string.fragment_historial_envio), "Ana María Pérez Salazar", "Quito, Pichincha")));
        assertFalse(jazz.contains(activity.getString(R.string.fragment_historial_retiro)));

        // The picked-up Comedia card shows the pickup line and none of the insurance, safety or
        // delivery lines.
        List<String> comedia = texts(web.get(1));
        assertTrue(comedia.containsAll(Arrays.asList("Noche de Comedia",
                activity.getString(R.string.fragment_historial_retiro), "Ana María Pérez Salazar")));
        assertFalse(comedia.contains(activity.getString(R.string.seguro)));
        assertFalse(comedia.contains(activity.getString(R.string.safety)));
        assertFalse(comedia.contains(activity.getString(R.string.fragment_historial_envio)));

        List<View> punto = cards(1);
        assertEquals(1, punto.size());
        assertTrue(texts(punto.get(0)).containsAll(Arrays.asList("Hamlet", "Carlos Andrade Mora", "1703456788")));
    }

    @Test
    public void historyOfflineToastsNoConnection() throws Exception {
        login("ana@correo.com", "clave123");
        startApp();
        // The network goes down after startApp, so only the history load fails: it shows a toast
        // and builds no tabs.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        historyFromProfile();
        assertEquals(activity.getString(R.string.no_conexion), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((TabLayout) view(R.id.tabs)).getTabCount());
    }

    @Test
    public void aCardOpensItsTicketsAndAnEmptyPurchaseToasts() throws Exception {
        openHistory();
        // The Comedia card has no ticket lines, so clicking it only shows a toast and the tabs
        // stay. The Jazz card opens its two lines.
        click(cards(0).get(1));
        assertEquals(activity.getString(R.string.fragment_historial_alert_vacio), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof FragmentHistorialTabs);

        click(cards(0).get(0));
        assertTrue(current() instanceof FragmentHistorialChild);
        assertEquals(activity.getString(R.string.fragment_historial_child_title), activity.getSupportActionBar().getTitle());
        List<View> lines = tickets();
        assertEquals(2, lines.size());
        assertTrue(texts(lines.get(0)).containsAll(Arrays.asList("Platea", "B", "4", "40.50")));
        assertTrue(texts(lines.get(1)).containsAll(Arrays.asList("Platea", "B", "5")));
    }

    @Test
    public void aPickedUpTicketShowsItsBarcodeAndASentHomeOneHasNoButton() throws Exception {
        openHamletBarcode();
        assertTrue(current() instanceof FragmentBarcode);
        assertEquals(activity.getString(R.string.fragment_barcode_title), activity.getSupportActionBar().getTitle());
        // The barcode screen shows exactly the texts General, - and the code, with an image set on
        // the barcode view.
        assertEquals(Arrays.asList("General", "-", "TS0002C8P1"), texts(current().getView()));
        assertNotNull(((ImageView) view(R.id.imageBarcode)).getDrawable());

        // Back in the history, the home-delivered Jazz purchase hides the barcode button on every
        // line.
        historyFromProfile();
        click(cards(0).get(0));
        for (View line : tickets()) {
            assertEquals(View.GONE, line.findViewById(R.id.button).getVisibility());
        }
    }

    @Test
    public void backWalksFromTheBarcodeToTheProfile() throws Exception {
        openHamletBarcode();
        activity.onBackPressed();
        settle();
        assertTrue(current() instanceof FragmentHistorialChild);
        // The lines fragment holds the purchase as JSON in its EXTRA1 argument, here with Hamlet
        // under CompraCabecera.
        JSONObject compra = new JSONObject(current().getArguments().getString("EXTRA1"));
        assertEquals("Hamlet", compra.getJSONObject("CompraCabecera").getString("EventoNombre"));
        assertTrue(texts(tickets().get(0)).contains("General"));

        // Two more backs reach the tabs and then the profile, so each screen was on the back
        // stack.
        activity.onBackPressed();
        settle();
        assertTrue(current() instanceof FragmentHistorialTabs);
        activity.onBackPressed();
        settle();
        assertTrue(current() instanceof FragmentPerfil);
    }
}
