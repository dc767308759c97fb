/*
 * Carries one user's data, filled from the server's JSON through NetworkManager.MAPPER by its
 * getters and setters. Unknown JSON properties are ignored. The derived display name and photo URL
 * are marked JsonIgnore, so they are left out when the object is written as JSON. Both URL helpers
 * prepend NetworkManager.baseUrl, so it must be set before they are called.
 */
package com.belbevik.dto;

import com.belbevik.manager.NetworkManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user of the app's server, as the server answers it (JSON). The password (its SHA-1 hash) is
 * set by the app after signing in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Person {
	private long id;
	private String firstName;
	private String lastName;
	private String email;
	private String facebookName;
	private String twitterName;
	/**
	 * A number, not a URL; getPhotoUrl turns it into one.
	 */
	private long photoId;
	private String sipName;
	private String sipSecret;
	private String password;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFacebookName() {
		return facebookName;
	}

	public void setFacebookName(String facebookName) {
		this.facebookName = facebookName;
	}

	public String getTwitterName() {
		return twitterName;
	}

	public void setTwitterName(String twitterName) {
		this.twitterName = twitterName;
	}

	public long getPhotoId() {
		return photoId;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	public String getSipName() {
		return sipName;
	}

	public void setSipName(String sipName) {
		this.sipName = sipName;
	}

	public String getSipSecret() {
		return sipSecret;
	}

	public void setSipSecret(String sipSecret) {
		this.sipSecret = sipSecret;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** "First Last", or just the first name when there is no last name. */
	@JsonIgnore
	public String getDisplayName() {
		// An empty last name is treated like a null one: ("Ann", "") gives "Ann" and ("Ann",
		// "Lee") gives "Ann Lee"; a null first name comes out as the text "null".
		return lastName != null && lastName.length() > 0 ? firstName + " " + lastName : firstName;
	}

	@JsonIgnore
	public String getPhotoUrl() {
		// With base URL B and photoId 42 this gives B + "photos/42"; a photoId of 0 still yields a
		// URL ending in "photos/0".
		return NetworkManager.baseUrl + "photos/" + photoId;
	}

	/** The full URL of a file path the server answered for an upload. */
	public String getFileUrl(String path) {
		// Plain concatenation: path goes right after baseUrl's trailing '/', with no separator
		// added.
		return NetworkManager.baseUrl + path;
	}

	@Override
	public String toString() {
		// Shows only id, display name and e-mail; the password and SIP fields are not included.
		return "Person[" + id + ", " + getDisplayName() + ", " + email + "]";
	}
}
