/*
 * Shows the terms of use; its accept button calls MainActivity.termsAccepted, and the navigation
 * bar gets only the terms title, with no left or right button and no actions.
 */
package com.belbevik.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbevik.R;
import com.belbevik.activity.MainActivity;

/**
 * Terms of use with an accept button. The home screen shows it until the terms are accepted.
 */
public class TermsFragment extends Fragment
{
    @SuppressWarnings("EmptyMethod")
    public TermsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_terms, container, false);

        // The listener looks up getActivity when it is clicked, not when the view is built.
        view.findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) getActivity()).termsAccepted();
            }
        });

        ((MainActivity) getActivity()).updateNavigationBar(getString(R.string.terms), null, null, null, null);
        return view;
    }
}
