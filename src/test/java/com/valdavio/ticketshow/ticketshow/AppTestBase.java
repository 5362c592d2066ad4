package com.valdavio.ticketshow.ticketshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server once, resets its data before each test, and runs the app's AsyncTasks
 * and main looper until nothing is left to do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected PausedExecutorService background;
    protected PrincipalActivity activity;

    @Before
    public void setUpServer() {
        StubServer.start();
        StubServer.reset();
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    /** Logs in through the server as the app does and keeps the user as the session. */
    protected static JSONObject login(String correo, String clave) throws Exception {
        JSONObject usuario = new JSONParser().getJSONFromUrl(RuntimeEnvironment.getApplication()
                .getString(R.string.url_login) + "&correo=" + correo + "&clave=" + clave).getJSONObject("Usuario");
        prefs().edit().putString("jsonUsuario", usuario.toString()).commit();
        return usuario;
    }

    protected PrincipalActivity startApp() {
        activity = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs queued AsyncTasks and main-looper work (frames included) until both are idle. */
    protected void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (background.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return;
            }
        }
    }

    protected void click(View view) {
        view.performClick();
        settle();
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    /** The rows a RecyclerView shows, laid out on a tall screen so that all of them are made. */
    protected static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Texts of the visible TextViews under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (root instanceof TextView) {
            found.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }
}
