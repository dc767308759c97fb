/*
 * Shows Person rows, grouped by the uppercased first letter of the last name, with a
 * blank-character group for people with no last name. getView builds on ArrayAdapter's row. It
 * sets the header, shows or hides the add button, loads a photo or a fixed drawable, and writes
 * "first last" as the title. setHideAddButton only changes a flag that getView reads, so visible
 * rows change when they are next bound.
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
import com.belbevik.dto.Person;
import com.belbevik.manager.ApplicationUtils;

public class PersonAdapter extends ArrayAdapter<Person> implements SectionIndexer {

	private ButtonClickListener mHandler;
    /**
     * Defaults to false, which shows the button on every row.
     */
    private boolean mHideAddButton;

	// The callback for each button
	public interface ButtonClickListener {
		public void onButtonClicked(Person person);
	}

	public PersonAdapter(Context context, int resource, int textViewResourceId, ButtonClickListener callbackHandler) {
		super(context, resource, textViewResourceId);
		mHandler = callbackHandler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		LinearLayout sectionLayout = (LinearLayout) v.findViewById(R.id.section);
		final Person item = getItem(position);
		// A null or empty last name falls back to ' ', so such people share one blank header when
		// they sit next to each other.
		char c = ' ';
		if (item.getLastName() != null && item.getLastName().length() > 0) {
			c = item.getLastName().toUpperCase().charAt(0);
		}
		// The header appears on row 0 and wherever the letter changes. For "Lee", "lin" and
		// "Moss", rows 0 and 2 get L and M.
		if (position == 0) {
			sectionLayout.setVisibility(View.VISIBLE);
			TextView sectionTitle = (TextView) sectionLayout.findViewById(R.id.sectionTitle);
			sectionTitle.setText(String.valueOf(c));
		} else {
			Person preItem = getItem(position - 1);
			String preLabel = preItem.getLastName();
			char pre = ' ';
			if (preLabel != null && preLabel.length() > 0) {
    			pre = preLabel.toUpperCase().charAt(0);
			}
			if (c != pre) {
				sectionLayout.setVisibility(View.VISIBLE);
				TextView sectionTitle = (TextView) sectionLayout.findViewById(R.id.sectionTitle);
				sectionTitle.setText(String.valueOf(c));
			} else {
				// Hiding is required because recycled rows may still show a previous header.
				sectionLayout.setVisibility(View.GONE);
			}
		}

		//Account icon
		ImageView iconField = (ImageView) v.findViewById(R.id.iconField);

		//Title
		TextView titleField = (TextView) v.findViewById(R.id.titleField);

		ImageView addButton = (ImageView) v.findViewById(R.id.addButton);
        // INVISIBLE keeps the button's space in the layout, so titles stay aligned whether or not
        // the button shows.
        addButton.setVisibility(mHideAddButton ? View.INVISIBLE : View.VISIBLE);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pass the clicked person to the handler
				mHandler.onButtonClicked(item);

			}
		});

		// A photo id above zero loads the photo URL. Zero or less sets the fixed drawable, which
		// also replaces a recycled row's old image.
		if (item.getPhotoId() > 0) {
			ApplicationUtils.loadImageAsync(getContext(), item.getPhotoUrl(), iconField);
		} else {
			iconField.setImageResource(R.drawable.tap_btn);
		}

		// First "Ann" with last name null gives "Ann"; with last name "Lee" it gives "Ann Lee".
		titleField.setText(item.getFirstName() + (item.getLastName() != null ? " " + item.getLastName() : ""));

		return v;
	}

    public void setHideAddButton(boolean hide) {
        mHideAddButton = hide;
    }

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// '#' goes to the top. Otherwise the result is the first row whose last-name letter, using
		// the same ' ' fallback as the headers, equals section, or -1 when none does.
		if (section == '#'){
			return 0;
		}
		for (int i=0; i < getCount(); i++) {
			Person item = getItem(i);
			String label = item.getLastName();
			char c = ' ';
			if (label != null && label.length() > 0) {
    			c = label.toUpperCase().charAt(0);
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
