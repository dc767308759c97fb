/*
 * Shows the contacts menu and sets the navigation bar's home and sign-out actions. For a Facebook
 * invitation it first makes sure a session is open, opening one if needed with the login result
 * passed back through onActivityResult to the session. It then shows a requests dialog whose
 * completion records each recipient on the server through NetworkManager.requestAddInviteRequest
 * and confirms with a dialog.
 */
package com.belbevik.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbevik.R;
import com.belbevik.activity.MainActivity;
import com.belbevik.manager.NetworkManager;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

/**
 * The contacts menu: invite from the address book, Facebook or Twitter, or search FotoCall users.
 * The buttons call MainActivity through android:onClick.
 */
public class ContactsFragment extends Fragment
{
    @SuppressWarnings("EmptyMethod")
    public ContactsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        ((MainActivity) getActivity()).updateNavigationBar(getString(R.string.contacts_title), getString(R.string.home), getString(R.string.signout),
                new View.OnClickListener() {
                    // The activity is looked up when the click happens, not when the listener is
                    // created.
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).homeButtonClicked();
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
     * Shows Facebook's requests dialog. Without an open session one is opened first (the
     * Facebook login screen answers to this fragment) and the dialog follows once it is open.
     */
    public void inviteFacebookContactsButtonClicked()
    {
        Session session = Session.getActiveSession();
        // With an open session the dialog appears at once; otherwise a session is opened with the
        // login screen allowed and the callback continues the flow.
        if (session != null && session.isOpened())
            showRequestsDialog(session);
        else
            Session.openActiveSession(getActivity(), this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // The callback can fire for several states; the dialog is shown only on
                    // OPENED, and only while the fragment is attached, because showRequestsDialog
                    // needs the activity. Closed or failed states are ignored.
                    if (state == SessionState.OPENED && isAdded())
                        showRequestsDialog(session);
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the active session so a login started from this fragment
        // can complete and reach the StatusCallback; results unrelated to the session pass through
        // the same call.
        Session session = Session.getActiveSession();
        if (session != null)
            session.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    private void showRequestsDialog(Session session)
    {
        final MainActivity activity = (MainActivity) getActivity();
        // The message includes the signed-in person's display name, so a person must be held by
        // the application, otherwise this throws.
        new WebDialog.RequestsDialogBuilder(activity, session, new Bundle())
                .setMessage(getString(R.string.FACEBOOK_BODY, activity.getApp().getPerson().getDisplayName()))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A sent request answers its id in "request" and the recipients in "to[0]", "to[1]", ...
                        if (error == null && values.getString("request") != null) {
                            String to;
                            // Reads to[0], to[1] and so on until a key is missing; for example two
                            // recipients make two server calls, each passing the fixed value 2 and
                            // its own response handler.
                            for (int i = 0; (to = values.getString("to[" + i + "]")) != null; i++)
                                NetworkManager.requestAddInviteRequest(activity.getApp().getPerson().getId(), to, 2, activity.new HttpResponseHandler());
                            // The confirmation is shown once after the loop, even when no
                            // recipient keys were found.
                            activity.showDialogMessage(R.string.request_sent);
                        } else if (error != null && !(error instanceof FacebookOperationCanceledException)) {
                            activity.showDialogMessage(R.string.facebook_request_failed);
                        }
                    }
                })
                .build().show();
    }
}
