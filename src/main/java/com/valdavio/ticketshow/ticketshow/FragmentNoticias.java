package com.valdavio.ticketshow.ticketshow;

import android.support.v4.app.Fragment;

public class FragmentNoticias extends Fragment {
}
