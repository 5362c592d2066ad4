/*
 * Exercises the event screen and the purchase flow built on it: adding and removing tickets, the
 * delivery step, the detail with totals, insurance and terms, the payment page and the zoomable
 * image. The helpers find rows by the text they show. open searches the home pages for the event's
 * card, localidad picks the row that contains a name, and num reads that row's ticket count.
 * toDatos chains login, startApp, open and one plus press before Comprar, so each purchase test
 * starts on FragmentSingleCompraDatos. yes answers the latest confirmation dialog.
 */
package com.valdavio.ticketshow.ticketshow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valdavio.ticketshow.ticketshow.adapters.AdapterLocalidades;
import com.valdavio.ticketshow.ticketshow.classes.TouchImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventoCompraTest extends AppTestBase {

    /**
     * Two seeded events: ROCK lists its funciones as groups, and BERNARDA lists its localidades
     * directly.
     */
    private static final String ROCK = "Rock en el Parque", BERNARDA = "La Casa de Bernarda Alba";

    /** Goes home by the drawer and clicks the event's card in its tab. */
    private void open(String nombre) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_home, 0);
        settle();
        ViewPager pager = (ViewPager) view(R.id.pager);
        // Only pages the pager has attached as children are searched, and a name found on none of
        // them fails the test with that name.
        for (int i = 0; i < pager.getChildCount(); i++) {
            for (View card : rows((RecyclerView) pager.getChildAt(i).findViewById(R.id.recycler_view))) {
                if (texts(card).contains(nombre)) {
                    click(card);
                    return;
                }
            }
        }
        throw new AssertionError(nombre);
    }

    private List<View> list(int id) {
        return rows((RecyclerView) view(id));
    }

    /**
     * Returns the first row whose texts include the name, so a name shared by two rows picks the
     * earlier one.
     */
    private View localidad(String nombre) {
        for (View row : list(R.id.recycler_view)) {
            if (texts(row).contains(nombre)) return row;
        }
        throw new AssertionError(nombre);
    }

    private void press(String nombre, int button) {
        click(localidad(nombre).findViewById(button));
    }

    private String num(String nombre) {
        return ((TextView) localidad(nombre).findViewById(R.id.textValue)).getText().toString();
    }

    /**
     * Settling after the click lets the dialog's action finish before the next check.
     */
    private void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A total of the purchase detail: the text after its label (the ticket rows reuse the ids). */
    private String total(int label) {
        // If the label is absent, lastIndexOf gives -1 and the method returns the first text of
        // the detail.
        List<String> t = texts(view(R.id.layDetalle));
        return t.get(t.lastIndexOf(activity.getString(label)) + 1);
    }

    /** Logged in as ana, one ticket of the localidad, on the purchase data. */
    private void toDatos(String evento, String nombre) throws Exception {
        login("ana@correo.com", "clave123");
        startApp();
        open(evento);
        // Rock's localidades sit under collapsed function groups, so the first group is clicked
        // open before the plus press.
        if (evento.equals(ROCK)) click(list(R.id.recycler_view).get(0));
        press(nombre, R.id.buttonPlus);
        // The count must read 1 before Comprar, so every purchase test starts with exactly one
        // ticket.
        assertEquals("1", num(nombre));
        click(view(R.id.buttonComprar));
        assertTrue(current() instanceof FragmentSingleCompraDatos);
    }

    @Test
    public void openEventShowsItsDataAndFuncionesAsGroupsOrAFlatList() throws Exception {
        login("ana@correo.com", "clave123");
        startApp();
        open(ROCK);
        assertEquals("Rock en el Parque", activity.getSupportActionBar().getTitle());
        assertFalse(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search).isVisible());
        // The header shows venue, city, date and time, and the event's JSON is stored under
        // jsonSingleEvento.
        assertTrue(texts(current().getView()).containsAll(Arrays.asList("Estadio Olímpico Atahualpa", "Quito", "2099-08-15", "20:00")));
        assertEquals("1", new JSONObject(prefs().getString("jsonSingleEvento", "")).getString("idEvento"));
        List<View> rows = list(R.id.recycler_view);
        assertEquals(2, rows.size());
        // Clicking the second of two groups expands it in place. The list grows to 4 rows, the
        // group's heading stays as row 1 and its localidades follow, the last being VIP at $80.00
        // with 0 tickets.
        click(rows.get(1));
        rows = list(R.id.recycler_view);
        assertEquals(Arrays.asList("Sábado 16 de agosto 20:00"), texts(rows.get(1)));
        assertEquals(4, rows.size());
        assertTrue(texts(rows.get(3)).containsAll(Arrays.asList("VIP", "$80.00", "0")));

        open(BERNARDA);
        assertEquals("La Casa de Bernarda Alba", activity.getSupportActionBar().getTitle());
        // Bernarda shows its localidades without groups, directly in an AdapterLocalidades.
        assertTrue(((RecyclerView) view(R.id.recycler_view)).getAdapter() instanceof AdapterLocalidades);
        assertEquals(2, list(R.id.recycler_view).size());
        assertTrue(texts(localidad("Galería")).containsAll(Arrays.asList("Galería sin numerar", "$12.50", "0")));
    }

    @Test
    public void plusAndMinusChangeTheTicketsAndDeleteRemovesOne() throws Exception {
        login("ana@correo.com", "clave123");
        startApp();
        open(BERNARDA);
        // Two plus presses give a count of 2 and two ticket rows, the second being A-2 at $35.50.
        // One minus press removes one of each.
        press("Palco", R.id.buttonPlus);
        press("Palco", R.id.buttonPlus);
        assertEquals("2", num("Palco"));
        List<View> tickets = list(R.id.recycler_tickets);
        assertEquals(2, tickets.size());
        assertTrue(texts(tickets.get(1)).containsAll(Arrays.asList("Palco", "A-2", "$35.50")));
        press("Palco", R.id.buttonMinus);
        assertEquals("1", num("Palco"));
        assertEquals(1, list(R.id.recycler_tickets).size());

        // Deleting the last ticket from its row asks for confirmation. Once confirmed, the count
        // drops to 0, and a further minus leaves it at 0 instead of going negative.
        click(list(R.id.recycler_tickets).get(0).findViewById(R.id.imageEliminar));
        yes();
        assertEquals(activity.getString(R.string.fragment_single_evento_alert_eliminar_success), ShadowToast.getTextOfLatestToast());
        assertEquals("0", num("Palco"));
        assertEquals(0, list(R.id.recycler_tickets).size());
        press("Palco", R.id.buttonMinus);
        assertEquals("0", num("Palco"));

        // Comprar with no tickets only shows a toast and stays on the event.
        click(view(R.id.buttonComprar));
        assertEquals(activity.getString(R.string.fragment_compra_alert_vacio_tickets), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof FragmentSingleEvento);
    }

    @Test
    public void withoutSessionPlusMinusAndComprarOpenLogin() {
        startApp();
        // Each button is tried on a freshly opened event, because every click leaves for the login
        // form.
        for (int button : new int[]{R.id.buttonPlus, R.id.buttonMinus, R.id.buttonComprar}) {
            open(BERNARDA);
            assertEquals(0, list(R.id.recycler_tickets).size());
            click(button == R.id.buttonComprar ? view(button) : localidad("Palco").findViewById(button));
            assertTrue(current() instanceof FragmentLogin);
        }
    }

    @Test
    public void offlineTheEventToastsNoConexion() {
        startApp();
        // With no active network, opening the event shows a toast and its localidad list stays
        // empty.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(BERNARDA);
        assertEquals(activity.getString(R.string.no_conexion), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(R.id.recycler_view).size());
    }

    @Test
    public void pickupRulesOnTheDeliveryData() throws Exception {
        toDatos(BERNARDA, "Galería");
        // Bernarda refuses home delivery with the time-limit toast, keeps pickup checked and
        // leaves the delivery fields hidden.
        click(view(R.id.radioButtonDomicilio));
        assertEquals(activity.getString(R.string.fragment_compra_alert_horas_limite), ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) view(R.id.radioButtonRetiro)).isChecked());
        assertEquals(View.GONE, view(R.id.layDomicilio).getVisibility());

        // Pickup by another person with this cédula is rejected by the cédula check, and the step
        // stays.
        click(view(R.id.radioButtonOtra));
        ((EditText) view(R.id.editCedulaRetiro)).setText("1712345670");
        ((EditText) view(R.id.editNombre)).setText("Carlos");
        ((EditText) view(R.id.editApellido)).setText("Andrade");
        click(view(R.id.buttonSgt));
        assertEquals(activity.getString(R.string.fragment_registro_alert_cedula), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof FragmentSingleCompraDatos);

        // Pickup by the user passes, and the detail shows no delivery charge.
        click(view(R.id.radioButtonYo));
        click(view(R.id.buttonSgt));
        assertTrue(current() instanceof FragmentSingleCompraDetalle);
        assertEquals("$0.00", text(R.id.textEnvio));
    }

    @Test
    public void homeDeliveryWithTheUsersDataAddsTheDeliveryAmount() throws Exception {
        toDatos(ROCK, "Platea");
        // Rock allows home delivery: the fields appear filled with the user's cédula, and the
        // detail adds $5.00, so the $40.50 total becomes $45.50.
        click(view(R.id.radioButtonDomicilio));
        assertEquals(View.VISIBLE, view(R.id.layDomicilio).getVisibility());
        assertEquals("1712345675", text(R.id.editCedula));
        click(view(R.id.buttonSgt));
        assertTrue(current() instanceof FragmentSingleCompraDetalle);
        assertEquals("$5.00", text(R.id.textEnvio));
        assertEquals("$45.50", total(R.string.total));
    }

    @Test
    public void purchaseDetailTotalsInsuranceTermsAndItsRules() throws Exception {
        toDatos(ROCK, "Platea");
        click(view(R.id.buttonSgt));
        assertEquals("Rock en el Parque", text(R.id.textActividad));
        // One Platea ticket at $45.00 with a $4.50 discount (a tenth) and no insurance gives a
        // total of $40.50.
        assertEquals(Arrays.asList("$45.00", "$4.50", "$0.00", "$40.50"), Arrays.asList(total(R.string.subtotal),
                total(R.string.descuento), total(R.string.seguro), total(R.string.total)));
        // The insurance button toggles: turning it on adds $1.50 for a total of $42.00, and a
        // second click sets it back to $0.00.
        click(view(R.id.buttonSeguro));
        assertEquals("$1.50", text(R.id.textSeguro));
        assertEquals("$42.00", total(R.string.total));
        click(view(R.id.buttonSeguro));
        assertEquals("$0.00", text(R.id.textSeguro));

        // The terms text opens the terms URL with an ACTION_VIEW intent.
        click(view(R.id.textTerminos));
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(activity.getString(R.string.url_terminos), terms.getDataString());

        // buttonSgt with the terms unchecked only shows a toast. With the terms checked but the
        // only ticket deleted, it shows the empty-tickets toast and stays.
        click(view(R.id.buttonSgt));
        assertEquals(activity.getString(R.string.fragment_compra_alert_terminos), ShadowToast.getTextOfLatestToast());
        ((CheckBox) view(R.id.checkTerminos)).setChecked(true);
        click(list(R.id.recycler_view).get(0).findViewById(R.id.imageEliminar));
        yes();
        click(view(R.id.buttonSgt));
        assertEquals(activity.getString(R.string.fragment_compra_alert_vacio_tickets), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof FragmentSingleCompraDetalle);
    }

    @Test
    public void paymentPageLoadsTheIframeForTheUser() throws Exception {
        toDatos(BERNARDA, "Palco");
        click(view(R.id.buttonSgt));
        ((CheckBox) view(R.id.checkTerminos)).setChecked(true);
        click(view(R.id.buttonSgt));
        assertTrue(current() instanceof FragmentSingleCompraPago);
        JSONObject usuario = new JSONObject(prefs().getString("jsonUsuario", ""));
        // The payment WebView loads the iframe URL with usuarioID 1 and the TokenID stored in
        // jsonUsuario as query parameters.
        assertEquals(activity.getString(R.string.url_iframe) + "?usuarioID=1&tokenID=" + usuario.getString("TokenID"),
                shadowOf((WebView) view(R.id.textCompra)).getLastLoadedUrl());
    }

    @Test
    public void leavingThePurchaseReturnsToTheEvent() throws Exception {
        toDatos(BERNARDA, "Palco");
        // Back from the data step asks for confirmation, and confirming returns to the event with
        // the count still at 1. The same holds from the detail step.
        activity.onBackPressed();
        yes();
        assertTrue(current() instanceof FragmentSingleEvento);
        assertEquals("La Casa de Bernarda Alba", activity.getSupportActionBar().getTitle());
        assertEquals("1", num("Palco"));

        click(view(R.id.buttonComprar));
        click(view(R.id.buttonSgt));
        activity.onBackPressed();
        yes();
        assertTrue(current() instanceof FragmentSingleEvento);
        assertEquals("1", num("Palco"));
    }

    /**
     * Builds a finger touch from x, y pairs, one pointer per pair with ids from 0 and pressure 1.
     * An odd trailing value is dropped because n rounds down. Times, meta and button state,
     * device, edge flags, source and flags are 0, and precision is 1.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void imageTapOpensTheZoomWhereAPinchZoomsAndADragStaysOnTheImage() throws Exception {
        login("ana@correo.com", "clave123");
        startApp();
        open(BERNARDA);
        click(view(R.id.imageEvento));
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityZoom.class.getName(), zoom.getComponent().getClassName());
        // Tapping the image starts ActivityZoom with the image URL in EXTRA1.
        assertEquals("http://localhost:8095/img/evento2_g.png", zoom.getStringExtra("EXTRA1"));

        ActivityZoom screen = Robolectric.buildActivity(ActivityZoom.class, zoom).setup().get();
        settle();
        TouchImageView image = (TouchImageView) screen.findViewById(R.id.img);
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)); // as ImageLoader does on arrival
        // Before any gesture the zoomed rect spans the whole image, with width 1.
        assertEquals(1, image.getZoomedRect().width(), 0.001);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 140, 200));
        // Pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT, marking the
        // second finger going down.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 200, 180, 200));
        // Each move spreads the fingers 40 further apart. They start at 140 and 180 (40 apart) and
        // end at 20 and 300 (280 apart) after six steps, so the pinch zooms in and the visible
        // rect shrinks below full width.
        for (int i = 1; i <= 6; i++) {
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140 - 20 * i, 200, 180 + 20 * i, 200));
        }
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 200, 300, 200));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 200));
        assertTrue(image.getCurrentZoom() > 1);
        assertTrue(image.isZoomed());
        assertTrue(image.getZoomedRect().width() < 1);

        // A drag far to the right pans to the image's left edge and stops there: the rect's left
        // is 0 and the scroll position's x stays below 0.5.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 200));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5000, 200));
        assertEquals(0, image.getZoomedRect().left, 0.001);
        assertTrue(image.getScrollPosition().x < 0.5);
    }
}
