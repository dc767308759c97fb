/*
 * Holds one page of follower contacts together with the Twitter cursor to use for the following
 * request, as produced by the follower paging code; both fields can be replaced through setters.
 */
package com.belbevik.manager;

import com.belbevik.dto.InviteContact;

public class TwitterSearchResult {
	private InviteContact[]	contacts;
	private long			nextCursor;
	
	public TwitterSearchResult(InviteContact[] contacts, long nextCursor) {
		super();
		this.contacts	= contacts;
		this.nextCursor	= nextCursor;
	}

	public InviteContact[] getContacts() {
		return contacts;
	}

	public void setContacts(InviteContact[] contacts) {
		this.contacts = contacts;
	}

	public long getNextCursor() {
		return nextCursor;
	}

	public void setNextCursor(long nextCursor) {
		this.nextCursor = nextCursor;
	}

}
