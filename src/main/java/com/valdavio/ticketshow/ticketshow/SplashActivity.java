package com.valdavio.ticketshow.ticketshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

/**
 * Clears stored values, then opens PrincipalActivity after 3000 ms.
 */
public class SplashActivity extends Activity {
    private final int SPLASH_DISPLAY_LENGTH  =   3000;
    private final Handler handler           =   new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashi);
    }

    @Override
    protected void onResume() {

        super.onResume();
        SharedPreferences mPreferences  =   getSharedPreferences("MisPreferencias",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor    =   mPreferences.edit();
        // Runs on every resume. "jsonUsuario" is not touched, so a logged-in session survives the
        // splash.
        mEditor.putString("usuario", "");           //se setea el usuario de la sesion como vacio
        mEditor.commit();
        ConnectionDetector detector           =   new ConnectionDetector(getApplicationContext());
        if(detector.isConnectingToInternet()) {
            // "jsonstrong" is cleared only when a connection is detected. Offline it keeps its
            // previous value.
            SharedPreferences.Editor editor =   mPreferences.edit();    //si se detecta internet, se setea en vacio el jsonstrong
            editor.putString("jsonstrong", "");
            editor.commit();
        }

        handler.postDelayed(new Runnable(){

            @Override
            public void run() {

                // finish() removes the splash, so back from the main screen does not return here.
                SplashActivity.this.finish();
                Intent mainIntent   =   new Intent(SplashActivity.this, PrincipalActivity.class);
                SplashActivity.this.startActivity(mainIntent);
            }

        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // onResume posts the wait again, so a pending one must not open the main screen as well.
        handler.removeCallbacksAndMessages(null);
    }

}
