package com.valdavio.ticketshow.ticketshow;

import android.support.v4.app.Fragment;

public class FragmentEventosTabs extends Fragment {
    public void updateWithSearch(String text) {
    }
}
