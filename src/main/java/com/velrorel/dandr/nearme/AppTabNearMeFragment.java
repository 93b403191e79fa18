package com.velrorel.dandr.nearme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorel.dandr.R;
import com.velrorel.dandr.base.MainActivity;
import com.velrorel.dandr.representatives.AppTabRepresentativesFragment;

/**
 * Root of the near me tab: the users list of the representatives screen with type "nearme",
 * under its own title.
 */
public class AppTabNearMeFragment extends AppTabRepresentativesFragment {

    public AppTabNearMeFragment() {
        Bundle args = new Bundle();
        args.putString("type", "nearme");
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The representatives screen titles only its own type.
        ((MainActivity) getActivity()).actionBar.setTitle(getString(R.string.nearme_tab_title));

        return view;
    }
}
