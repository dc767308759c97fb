/*
 * Holds the persons and one flag in fields and rebuilds a PersonAdapter from them on every fill,
 * whether the data came before or after the view. The flag sets the mode: with add buttons hidden
 * the list shows friends and a row tap opens the place-call screen; with buttons shown it shows
 * search results and row taps do nothing.
 */
package com.belbevik.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belbevik.R;
import com.belbevik.activity.MainActivity;
import com.belbevik.dto.Person;
import com.belbevik.view.adapter.PersonAdapter;

/**
 * Lists persons: the friends to call (add buttons hidden, a tap opens the place-call screen) or
 * search results (each row's add button adds the person as a friend).
 */
public class ContactsListFragment extends Fragment
{
    private Person[] persons = new Person[0];
    /**
     * One flag controls both the adapter's add buttons and whether row taps open the place-call
     * screen.
     */
    private boolean hideAddButtons;
    private ListView listView;

    @SuppressWarnings("EmptyMethod")
    public ContactsListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);

        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In search mode row taps are ignored; adding is left to the adapter's buttons,
                // which get the activity.
                if (hideAddButtons)
                    ((MainActivity) getActivity()).openPlaceCallScreen((Person) parent.getItemAtPosition(position));
            }
        });
        // Shows what setPersons stored before the view existed, or the initial empty array.
        fill();

        ((MainActivity) getActivity()).updateNavigationBar(getString(R.string.contacts_title), getString(R.string.back), getString(R.string.signout),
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

    /**
     * May come before the view exists; the list is filled when it is created.
     */
    public void setPersons(Person[] persons, boolean hideAddButtons)
    {
        this.persons = persons;
        this.hideAddButtons = hideAddButtons;
        // Without a view the values are only stored for onCreateView to use.
        if (getView() != null)
            fill();
    }

    private void fill()
    {
        MainActivity activity = (MainActivity) getActivity();
        // A new adapter is built on each fill, replacing the previous rows entirely.
        PersonAdapter adapter = new PersonAdapter(activity, R.layout.listview_item_3, R.id.titleField, activity);
        adapter.setHideAddButton(hideAddButtons);
        adapter.addAll(persons);
        listView.setAdapter(adapter);
    }
}
