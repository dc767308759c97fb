/*
 * Shows the help screen: a text view filled from an HTML string resource, plus a navigation bar
 * whose left button goes home and whose right button opens the terms. The fragment keeps no state,
 * and everything is set up in onCreateView each time its view is created.
 */
package com.belbevik.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbevik.R;
import com.belbevik.activity.MainActivity;

public class HelpFragment extends Fragment
{
    @SuppressWarnings("EmptyMethod")
    public HelpFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_help2, container, false);

        TextView textView = view.findViewById(R.id.help_fgt_textview);
        // Html.fromHtml turns the markup in help_text into styled text, so its tags render as
        // formatting rather than as literal characters.
        textView.setText(Html.fromHtml(getString(R.string.help_text)));

        ((MainActivity) getActivity()).updateNavigationBar(getString(R.string.help),
                                                           getString(R.string.home),
                                                           getString(R.string.terms),
                                                           new View.OnClickListener()
                                                           {
                                                               // The activity is looked up at click time rather
                                                               // than captured, so the listener uses whichever
                                                               // MainActivity the fragment is attached to at that
                                                               // moment.
                                                               @Override
                                                               public void onClick(View v)
                                                               {
                                                                   ((MainActivity) getActivity()).homeButtonClicked();
                                                               }
                                                           },
                                                           new View.OnClickListener()
                                                           {
                                                               // The right button hands off to MainActivity to show
                                                               // the terms.
                                                               @Override
                                                               public void onClick(View v)
                                                               {
                                                                   ((MainActivity) getActivity()).termsButtonClicked();
                                                               }
                                                           });
        return view;
    }
}
