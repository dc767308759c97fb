/*
 * Lets the user type search criteria and sends them to the server as a friend search. onCreateView
 * inflates the layout, keeps the search field and points the navigation bar's left and right
 * buttons at MainActivity's back and sign-out actions. isDataValid and sendSearchFriendsRequest
 * both read the field through getCriteria, so onCreateView must have run before either is called.
 * The request shows progress, then hands the parsed Person array and the same criteria to
 * MainActivity, or shows an internal-error message when the answer can't be parsed.
 */
package com.belbevik.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belbevik.R;
import com.belbevik.activity.MainActivity;
import com.belbevik.dto.Person;
import com.belbevik.manager.NetworkManager;

import java.io.IOException;

/**
 * Searches FotoCall users by name or e-mail. The button calls
 * MainActivity.searchFotocallButtonClicked, which checks isDataValid and sends the request.
 */
public class SearchFotoCallFragment extends Fragment
{
    /**
     * Set in onCreateView and read by getCriteria, so it is null until the view exists.
     */
    private EditText searchField;

    @SuppressWarnings("EmptyMethod")
    public SearchFotoCallFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_search_fotocall, container, false);

        searchField = view.findViewById(R.id.searchField);

        ((MainActivity) getActivity()).updateNavigationBar(getString(R.string.contacts_search_title), getString(R.string.back), getString(R.string.signout),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).backButtonClicked();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).logoutButtonClicked();
                    }
                });
        return view;
    }

    public boolean isDataValid()
    {
        // Criteria made only of spaces count as empty, because getCriteria trims them first.
        return getCriteria().length() > 0;
    }

    /**
     * The found persons go to MainActivity.processSearchFriendsResponse.
     */
    public void sendSearchFriendsRequest()
    {
        final MainActivity activity = (MainActivity) getActivity();
        // Read once and kept final, so the same text goes to the server and back to
        // processSearchFriendsResponse even if the field changes before the answer arrives.
        final String criteria = getCriteria();
        activity.showProgress();
        // The id comes from the signed-in person, so getApp().getPerson() must be non-null here;
        // activity.new binds the handler to this activity instance.
        NetworkManager.requestSearchFriends(activity.getApp().getPerson().getId(), criteria, activity.new HttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    // MAPPER ignores unknown properties, so extra server fields don't fail the
                    // parse; only an answer that isn't a Person array reaches the catch.
                    activity.processSearchFriendsResponse(NetworkManager.MAPPER.readValue(response, Person[].class), criteria);
                } catch (IOException e) {
                    activity.showMessage(R.string.INTERNAL_ERROR);
                }
            }
        });
    }

    private String getCriteria()
    {
        // Trimmed, so "  ann " searches for "ann".
        return searchField.getText().toString().trim();
    }
}
