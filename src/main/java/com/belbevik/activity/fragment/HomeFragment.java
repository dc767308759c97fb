/*
 * Shows the signed-in person's name as the navigation bar title and their photo thumbnail,
 * offering only a sign-out button. The person comes from the application object: it is read in
 * onCreateView for the title and again in onStart for the photo.
 */
package com.belbevik.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbevik.FotoCallApplication;
import com.belbevik.R;
import com.belbevik.activity.MainActivity;
import com.belbevik.view.EditablePhoto;

public class HomeFragment extends Fragment
{
    private FotoCallApplication mApp;
    private EditablePhoto photoField;

    @SuppressWarnings("EmptyMethod")
    public HomeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        MainActivity activity = (MainActivity)getActivity();
        this.mApp = (FotoCallApplication)getActivity().getApplication();

        this.photoField = view.findViewById(R.id.photoField);

        // The title is the first name, plus a space and the last name when one is set: first name
        // F with a null last name gives "F", and with last name L gives "F L".
        String title = mApp.getPerson().getFirstName() + (mApp.getPerson().getLastName() != null ? " "+mApp.getPerson().getLastName() : "");
        // The left label and listener are null, so only the right sign-out button gets text and a
        // handler here.
        activity.updateNavigationBar(title, null, getString(R.string.signout), null,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MainActivity activity = (MainActivity)getActivity();
                        activity.logoutButtonClicked();
                    }
                });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A photo id of 0 or below means no photo, so the thumbnail is loaded only for positive
        // ids.
        if (mApp.getPerson().getPhotoId() > 0)
            photoField.loadImageThumb(mApp.getPerson().getPhotoUrl());
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
