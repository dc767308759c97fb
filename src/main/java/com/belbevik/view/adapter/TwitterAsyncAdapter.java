/*
 * Extends the invite list to page through a Twitter user's followers. Until setContacts supplies a
 * TwitterUser, every override defers to the parent. After that, the count is the loaded rows plus
 * at most one placeholder row. Binding the placeholder starts an AsyncTask that calls
 * TwitterManager.getFollowers with the page number in mLastPage. loadTwitterUsers merges each
 * returned page into mContacts, re-sorts it by sortName and republishes it, which also decides
 * whether the placeholder stays. setContacts resets all of this state, and onPostExecute drops any
 * result from a task that is no longer mRequest.
 */
package com.belbevik.view.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbevik.R;
import com.belbevik.dto.InviteContact;
import com.belbevik.manager.TwitterManager;
import com.belbevik.manager.TwitterSearchResult;
import com.belbevik.manager.TwitterUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TwitterAsyncAdapter extends InviteContactAdapter {

	/**
	 * -1 means no page is loaded yet; the first non-empty batch passed to setContacts brings it to
	 * 0.
	 */
	private int mLastPage = -1;
	/**
	 * 1 while more followers may remain, so a placeholder row follows the loaded rows; otherwise
	 * 0.
	 */
	private int mLoadMore;
	/**
	 * Every contact received so far across pages; the adapter's own list is rebuilt from it in
	 * sorted order.
	 */
	private ArrayList<InviteContact> mContacts = new ArrayList<InviteContact>();
	/**
	 * Null selects the parent's behaviour in every override.
	 */
	private TwitterUser mTwitterUser;
	private LayoutInflater mInflater;
	/**
	 * Running total of contacts added while a user is set; the placeholder sits at this position.
	 */
	private int mLoadedCount;
	/** The follower request in flight, or null; only its result is taken. */
	private AsyncTask<Object, Void, TwitterSearchResult> mRequest;

	public TwitterAsyncAdapter(Context context, ButtonClickListener callbackHandler) {
		// Uses listview_item_3 with titleField as the text field, the same layout getView inflates
		// in paging mode.
		super(context, R.layout.listview_item_3, R.id.titleField, callbackHandler);
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// With 20 loaded and mLoadMore 1, the count is 21 and position 20 is the placeholder.
		return mTwitterUser == null ? super.getCount() : mLoadedCount + mLoadMore;
	}
	
	@Override
	public InviteContact getItem(int position) {
		// Positions at or past mLoadedCount return null, which getView treats as the placeholder.
		return mTwitterUser == null ? super.getItem(position) : position >= mLoadedCount ? null : super.getItem(position);
	}
	
	@Override
	public long getItemId(int position) {
		return mTwitterUser == null ? super.getItemId(position) : position > super.getCount() ? 0 : super.getItemId(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mTwitterUser == null) return super.getView(position, convertView, parent);
		
		View v;
		// The row is built here instead of in the parent's getView, because the placeholder
		// position has no item to bind text from.
		if (convertView == null) {
        	v = mInflater.inflate(R.layout.listview_item_3, parent, false);
        } else {
        	v = convertView;
        }
		
		LinearLayout sectionLayout = (LinearLayout) v.findViewById(R.id.section);
		ImageView iconField = (ImageView)v.findViewById(R.id.iconField);
		TextView titleField = (TextView)v.findViewById(R.id.titleField);
		ImageView addButton = (ImageView)v.findViewById(R.id.addButton);

		final InviteContact item = getItem(position);
		
		ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.itemProgressBar);
		// A null item is the placeholder. Binding it starts a request using the current
		// mLastPage, unless one is in flight.
		if (item == null || item.getContactId() == null) {
			// The placeholder shows only the spinner; header, icon, title and button are hidden.
			progressBar.setVisibility(View.VISIBLE);
			
			sectionLayout.setVisibility(View.GONE);
			iconField.setVisibility(View.INVISIBLE);
			titleField.setVisibility(View.INVISIBLE);
			addButton.setVisibility(View.INVISIBLE);
			
			//Populate list
			if (mRequest != null) return v;
			mRequest = new AsyncTask<Object, Void, TwitterSearchResult>() {
				  @Override
			      protected TwitterSearchResult doInBackground(Object... params) {
					// The params must come in the order passed to execute: the TwitterUser, then
					// the page number.
					TwitterUser user = (TwitterUser)params[0];
					Integer page = (Integer)params[1];
					// Runs on AsyncTask's background thread, so the network call stays off the UI
					// thread.
					return TwitterManager.getFollowers(user.getAccessToken(), user.getAccessTokenSecret(), user.getId(), page, user.getFollowersCount());
			      }
				    
				  @Override
			      protected void onPostExecute(final TwitterSearchResult result) {
			    	  // setContacts sets mRequest to null, so a page fetched for an earlier user
			    	  // is discarded here. Clearing mRequest before loading lets the next
			    	  // placeholder bind start the next fetch.
			    	  if (mRequest != this) return;
			    	  mRequest = null;
			    	  loadTwitterUsers(result.getContacts());
			    	  
			      }
			}.execute(mTwitterUser, mLastPage);
		} else {
			// A recycled view may have been the placeholder, so the spinner is stopped and hidden
			// and the content views are shown again.
			progressBar.clearAnimation();
			progressBar.setVisibility(View.INVISIBLE);
			iconField.setVisibility(View.VISIBLE);
			titleField.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
			
			// Same header rule as the parent: a header on row 0 and wherever the uppercased first
			// letter changes.
			char c = item.getSortName().toUpperCase().charAt(0);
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
					sectionLayout.setVisibility(View.GONE);
				}
			}
			
			//Account icon
			loadListViewItemIcon(iconField, item);
	
			//Title
			titleField.setText(item.getDisplayName());
			
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pass the clicked contact to the handler
					mHandler.onButtonClicked(item);
	
				}
			});
        }
		
		return v;
	}

	/**
	 * Resets paging. The contacts given here count as page 0.
	 */
	public void setContacts(TwitterUser user, InviteContact[] contacts) {
		// Resetting every counter and mRequest together keeps getCount, getItem and the
		// pending-request check consistent for the new user.
		mTwitterUser = user;
		mLastPage = -1;
		mLoadedCount = 0;
		mLoadMore = 0;
		mRequest = null;
		mContacts.clear();
		// Empties the adapter's list too, so an empty or null batch leaves a list with count 0.
		clear();
		loadTwitterUsers(contacts);
	}
	
	private void loadTwitterUsers(InviteContact[] contacts){
		// A null or empty page returns early and leaves the page and placeholder state
		// unchanged.
		if (contacts == null || contacts.length == 0) return;
  	  
      	// The page counters move only in paging mode; without a user the contacts are still merged
      	// and sorted.
      	if (mTwitterUser != null) {
      		mLastPage++;
      		// Pages are counted as 20 followers each. With 150 followers the placeholder stays
      		// after page 0 (150 > 20) and is dropped after page 7 (150 > 160 is false).
      		mLoadMore = mTwitterUser.getFollowersCount() > (mLastPage + 1) * 20 ? 1 : 0;
      		// This must stay in step with the rows added below, since getItem uses it to tell real
      		// rows from the placeholder.
      		mLoadedCount += contacts.length;
      	}
      	
      	
      	for(InviteContact contact : contacts) {
      		mContacts.add(contact);
      	}
      	
      	// Create a comparator
      	Comparator<InviteContact> comparator = new Comparator<InviteContact>() {
      		public int compare(InviteContact c1, InviteContact c2) {
      		return c1.getSortName().compareTo(c2.getSortName());
      		}
      	};

      	// The whole list is re-sorted on every page so new followers fall into place among earlier
      	// ones; every sortName must be non-null for compareTo.
      	Collections.sort(mContacts, comparator);
      	
      	// The adapter list is rebuilt from mContacts rather than appended to, so it always holds
      	// the sorted union of all pages.
      	clear();
      	for(InviteContact contact : mContacts) {
  			add(contact);
  		}
      	// This updates the list after the counters change, so it sees the new count and whether
      	// the placeholder remains.
      	notifyDataSetChanged();
	}
}
