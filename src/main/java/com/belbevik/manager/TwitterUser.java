/*
 * Holds a Twitter account's token pair and profile fields, all fixed in the constructor, and can
 * be passed between Android components as a Parcelable. writeToParcel and CREATOR must keep the
 * same order: the five strings in constructor order, then the follower count. Changing one side
 * without the other would shift every field read back.
 */
package com.belbevik.manager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A signed-in Twitter account: its access token pair and the profile data the app shows and sends.
 */
public class TwitterUser implements Parcelable {
	private String	accessToken;
	private String	accessTokenSecret;
	private String	id;
	private String	username;
	private String	name;
	private int		followersCount;

	public TwitterUser(String accessToken, String accessTokenSecret, String id, String username, String name, int followersCount) {
		this.accessToken		= accessToken;
		this.accessTokenSecret	= accessTokenSecret;
		this.id					= id;
		this.username			= username;
		this.name				= name;
		this.followersCount		= followersCount;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getName() {
		return name;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	@Override
	public int describeContents() {
		// 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(accessToken);
		out.writeString(accessTokenSecret);
		out.writeString(id);
		out.writeString(username);
		out.writeString(name);
		out.writeInt(followersCount);
	}

	public static final Parcelable.Creator<TwitterUser> CREATOR = new Parcelable.Creator<TwitterUser>() {
		public TwitterUser createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads happen in the order written,
			// which matches the constructor's parameters and writeToParcel.
			return new TwitterUser(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
		}

		public TwitterUser[] newArray(int size) {
			return new TwitterUser[size];
		}
	};
}
