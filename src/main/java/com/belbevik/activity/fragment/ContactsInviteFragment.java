/*
 * Keeps the contacts, and a Twitter user when they came from Twitter, in fields; either
 * setContacts overload may arrive before or after the view exists. fill builds a new adapter every
 * time, a TwitterAsyncAdapter when a Twitter user is set and an InviteContactAdapter otherwise,
 * and gives it MainActivity.
 */
package com.belbevik.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belbevik.R;
import com.belbevik.activity.MainActivity;
import com.belbevik.dto.InviteContact;
import com.belbevik.manager.TwitterSearchResult;
import com.belbevik.manager.TwitterUser;
import com.belbevik.view.adapter.InviteContactAdapter;
import com.belbevik.view.adapter.TwitterAsyncAdapter;

/**
 * Lists people to invite: address-book contacts, or a Twitter user's followers page by page. A
 * row's button reaches MainActivity.onButtonClicked(InviteContact).
 */
public class ContactsInviteFragment extends Fragment
{
    private InviteContact[] contacts = new InviteContact[0];
    /**
     * Its being non-null selects the Twitter adapter; the address-book overload clears it, so
     * switching sources picks the right adapter.
     */
    private TwitterUser twitterUser;  // null for the address book
    private ListView listView;

    @SuppressWarnings("EmptyMethod")
    public ContactsInviteFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);

        listView = view.findViewById(R.id.listView);
        // Filling here shows whatever setContacts stored before the view existed, or an empty
        // list.
        fill();

        ((MainActivity) getActivity()).updateNavigationBar(getString(R.string.contacts_invite_title), getString(R.string.back), getString(R.string.signout),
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
     * Address-book contacts, already sorted by name.
     */
    public void setContacts(InviteContact[] contacts)
    {
        this.contacts = contacts;
        this.twitterUser = null;
        // getView is null until onCreateView has run; then the contacts are only stored.
        if (getView() != null)
            fill();
    }

    /**
     * The first page of the user's followers; the adapter loads the next pages.
     */
    public void setContacts(TwitterUser user, TwitterSearchResult result)
    {
        // The result's contacts are the first page; the user is kept so the adapter can fetch the
        // following pages.
        this.contacts = result.getContacts();
        this.twitterUser = user;
        if (getView() != null)
            fill();
    }

    private void fill()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (twitterUser != null) {
            // The activity is passed in both constructor arguments.
            TwitterAsyncAdapter adapter = new TwitterAsyncAdapter(activity, activity);
            adapter.setContacts(twitterUser, contacts);
            listView.setAdapter(adapter);
        } else {
            InviteContactAdapter adapter = new InviteContactAdapter(activity, R.layout.listview_item_3, R.id.titleField, activity);
            // An empty array gives an empty list.
            adapter.addAll(contacts);
            listView.setAdapter(adapter);
        }
    }
}
