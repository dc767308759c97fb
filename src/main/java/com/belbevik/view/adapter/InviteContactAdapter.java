/*
 * Shows InviteContact rows, grouped under letter headers taken from the uppercased first character
 * of each sortName. getView lets ArrayAdapter build or reuse the row from the constructor's layout
 * ids, then sets the header, the icon, the display name and the add button. The add button reports
 * its row's contact to the ButtonClickListener passed to the constructor. getPositionForSection
 * uses the same letter rule as the headers, so a section character leads to the first row under
 * that header.
 */
package com.belbevik.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belbevik.R;
import com.belbevik.dto.InviteContact;
import com.belbevik.manager.ApplicationUtils;

public class InviteContactAdapter extends ArrayAdapter<InviteContact> implements SectionIndexer {

	// The callback for each button
	public interface ButtonClickListener {
		public void onButtonClicked(InviteContact contact);
	}

	// The callback handler
	protected ButtonClickListener mHandler;

	/**
	 * resource is the row layout and textViewResourceId the TextView inside it that ArrayAdapter
	 * fills. A null callbackHandler is allowed; taps are then ignored.
	 */
	public InviteContactAdapter(Context context, int resource, int textViewResourceId, ButtonClickListener callbackHandler) {
		super(context, resource, textViewResourceId);
		mHandler = callbackHandler;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent inflates or recycles the row and writes the item's toString into the text
		// view id given to the constructor; everything below overwrites or adds to that row.
		View v = super.getView(position, convertView, parent);

		final InviteContact item = getItem(position);

		LinearLayout sectionLayout = (LinearLayout) v.findViewById(R.id.section);
		// Every item needs a non-null, non-empty sortName here, because this path has no fallback
		// character.
		char c = item.getSortName().toUpperCase().charAt(0);
		// The first row always gets a header; later rows get one only when their letter differs
		// from the row above. For "adam", "Anna" and "bob", rows 0 and 2 show A and B, and row 1
		// shows none.
		if (position == 0) {
			sectionLayout.setVisibility(View.VISIBLE);
			TextView sectionTitle = (TextView) sectionLayout.findViewById(R.id.sectionTitle);
			sectionTitle.setText(String.valueOf(c));
		} else {
			InviteContact preItem = getItem(position - 1);
			char pre = preItem.getSortName().toUpperCase().charAt(0);
			if (c != pre) {
				sectionLayout.setVisibility(View.VISIBLE);
				TextView sectionTitle = (TextView) sectionLayout.findViewById(R.id.sectionTitle);
				sectionTitle.setText(String.valueOf(c));
			} else {
				// Rows are recycled, so the header must be hidden explicitly or a reused view
				// would keep an old letter.
				sectionLayout.setVisibility(View.GONE);
			}
		}

		//Account icon
		ImageView iconField = (ImageView)v.findViewById(R.id.iconField);
		loadListViewItemIcon(iconField, item);

		//Title
		TextView titleField = (TextView)v.findViewById(R.id.titleField);
		titleField.setText(item.getDisplayName());

		ImageView addButton = (ImageView)v.findViewById(R.id.addButton);
		// A new listener is set on each bind, so a recycled row's button reports the contact bound
		// now, not the earlier one.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHandler != null) {
					// Pass the clicked contact to the handler
					mHandler.onButtonClicked(item);
				}

			}
		});

		return v;
	}

	public void loadListViewItemIcon(ImageView iconView, InviteContact item) {
		if (item.isPhoneContact()){
			ApplicationUtils.loadImageAsync(getContext(), item.getPhotoId(), iconView);
		} else {
			ApplicationUtils.loadImageAsync(getContext(), item.getPhotoId(), iconView);
		}
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// '#' jumps to the top. Otherwise this returns the first index whose uppercased sortName
		// starts with this character, as the headers show it, or -1 if none matches. A null
		// item or name compares as '?'.
		if (section == '#'){
			return 0;
		}
		// A linear scan over the rows. For "Anna" and "bob", section 'B' returns 1 and 'C' returns
		// -1.
		for (int i=0; i < getCount(); i++) {
			InviteContact item = getItem(i);
			char c = '?';
			if (item != null && item.getSortName() != null) {
				c = item.getSortName().toUpperCase().charAt(0);
			}
			if (c == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}


}
