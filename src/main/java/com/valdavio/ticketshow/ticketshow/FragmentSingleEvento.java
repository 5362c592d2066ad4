package com.valdavio.ticketshow.ticketshow;

import android.support.v4.app.Fragment;

public class FragmentSingleEvento extends Fragment {
    public void processLocalidad(String raw, String status) {
    }

    public void deleteTicket(String raw) {
    }
}
