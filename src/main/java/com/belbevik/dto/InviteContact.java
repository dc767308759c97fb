/*
 * Holds one invite candidate; all values are fixed at construction except phone and email, which
 * setters can replace. The seven-argument constructor delegates with a null email, so a contact
 * made that way has no e-mail until setEmail is called.
 */
package com.belbevik.dto;

/**
 * Someone to invite: an address-book contact (phone numbers and e-mails joined by ';'), a Twitter
 * follower or a Facebook friend. The photo id is the photo's URI or URL.
 */
public class InviteContact {
	private String contactId;
	private String displayName;
	private String sortName;
	private String phone;
	private String email;
	private String photoId;
	private boolean phoneContact;
	private boolean facebookContact;

	public InviteContact(String contactId, String displayName, String sortName, String phone, String email, String photoId, boolean phoneContact, boolean facebookContact) {
		this.contactId = contactId;
		this.displayName = displayName;
		this.sortName = sortName;
		this.phone = phone;
		this.email = email;
		this.photoId = photoId;
		this.phoneContact = phoneContact;
		this.facebookContact = facebookContact;
	}

	public InviteContact(String contactId, String displayName, String sortName, String phone, String photoId, boolean phoneContact, boolean facebookContact) {
		// Passes null for email and keeps every other argument in order, so photoId moves from the
		// fifth slot to the sixth and both flags follow it.
		this(contactId, displayName, sortName, phone, null, photoId, phoneContact, facebookContact);
	}

	public String getContactId() {
		return contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSortName() {
		return sortName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhotoId() {
		return photoId;
	}

	public boolean isPhoneContact() {
		return phoneContact;
	}

	public boolean isFacebookContact() {
		return facebookContact;
	}
}
