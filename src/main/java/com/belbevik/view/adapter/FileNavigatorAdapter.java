/*
 * Shows each File in an ArrayAdapter row by its name alone.
 */
package com.belbevik.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * Lists files by name only; the default row would show the whole path.
 */
public class FileNavigatorAdapter extends ArrayAdapter<File> {

	/**
	 * Kept so getView can find the same TextView the base class fills.
	 */
	private final int textViewResourceId;

	public FileNavigatorAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class fills that TextView with the File's toString, its full path; the name
		// then overwrites it, so dir/a.pdf shows as a.pdf.
		View v = super.getView(position, convertView, parent);
		((TextView) v.findViewById(textViewResourceId)).setText(getItem(position).getName());
		return v;
	}
}
