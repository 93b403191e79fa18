package com.velrorel.dandr.base;

import android.app.Fragment;

public class BaseFragment extends Fragment {

    // Called by MainActivity on back; return true when the screen handled it itself,
    // otherwise MainActivity pops the screen from the tab's stack
    public boolean onBackPressed() {
        return false;
    }
}
