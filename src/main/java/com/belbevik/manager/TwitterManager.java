/*
 * Wraps the twitter4j client for four account actions: checking stored OAuth credentials and
 * reading the profile, paging through followers, sending a direct message and posting a status.
 * Each method builds its own Twitter instance from the passed token and secret, so no connection
 * is kept between calls. Follower paging is the only stateful part: two static maps keyed by
 * account id hold the followers fetched so far and the next cursor, shared by every caller for the
 * life of the process. Service failures are logged and turned into null, false or an empty result.
 */
package com.belbevik.manager;

import android.util.Log;

import com.belbevik.dto.InviteContact;

import java.util.ArrayList;
import java.util.HashMap;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterManager {
	
	/**
	 * Followers fetched so far per account id, in the order Twitter returned them; entries are
	 * only appended, and each list is created once and then mutated in place.
	 */
	private static HashMap<String, ArrayList<InviteContact>>	followersCache	= new HashMap<String, ArrayList<InviteContact>>();
	/**
	 * Cursor for the next followers request per account id; -1 asks Twitter for the first page,
	 * and each successful fetch replaces it with the cursor the response carries.
	 */
	private static HashMap<String, Long>						followersCursorCache	= new HashMap<String, Long>();

	
	/**
	 * Returns a TwitterUser built from the live profile when the credentials work, or null when
	 * showUser raises a TwitterException; a non-numeric accessUserId throws NumberFormatException,
	 * which is not caught here.
	 */
	public static TwitterUser tokenIsValid(String accessToken , String accessTokenSecret , String accessUserId){
		TwitterUser twitterUser  = null;
		try{
			TwitterFactory tf = new TwitterFactory();
			Twitter twitter = tf.getInstance();
			AccessToken accestoken = new AccessToken(accessToken,accessTokenSecret);
			
			twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
			twitter.setOAuthAccessToken(accestoken);
			
			User tempTwitterUser = twitter.showUser(Long.parseLong(accessUserId));
	
			//get user data
			twitterUser	= new TwitterUser(
						accessToken,
						accessTokenSecret,
						accessUserId,
						tempTwitterUser.getScreenName(),
						tempTwitterUser.getName(),
						tempTwitterUser.getFollowersCount());
		}catch(TwitterException te){
			Log.e(TwitterManager.class.getName() , "access token is not valid." , te);
			
		}
		return twitterUser;
	}
	
	/**
	 * The cached page begins at (page + 1) * 20, so with 45 cached followers page 0 returns
	 * entries 20 to 39 and page 1 returns 40 to 44. A network fetch returns every follower in that
	 * Twitter page, not just 20, and appends all of them to the cache.
	 */
	public static TwitterSearchResult getFollowers(String accessToken , String accessTokenSecret , String accessUserId , int page , int followersCount){
		ArrayList<InviteContact>	twNewContacts	= new ArrayList<InviteContact>();
		
		// receive cached followers and cached next cursor
		ArrayList<InviteContact>	twCacheContacts	= followersCache.get(accessUserId);
		if(twCacheContacts == null){
			twCacheContacts = new ArrayList<InviteContact>();
			followersCache.put(accessUserId, twCacheContacts);
		}
		Long				nextCursor	= followersCursorCache.get(accessUserId);
		if(nextCursor == null){
			nextCursor = -1L;
			followersCursorCache.put(accessUserId, nextCursor);
		}
		
		int currFollowersSize	= twCacheContacts.size();
		int beginIndex			= (page + 1) * 20;

		if(currFollowersSize > 0 && currFollowersSize > beginIndex){
			// the requested page is already cached
			
			// retrieve 20 cached followers starting from calculated index
			for(int i = beginIndex; i < beginIndex+20 && i < currFollowersSize; i++){
				twNewContacts.add(twCacheContacts.get(i));
			}
			
		} else if((page + 1) * 20 > followersCount){
			// current page is latest, already received from service
		} else{
			// cache exhausted, and have to load next page from twitter
			try{
				// Reached when the cache ends at or before beginIndex and (page + 1) * 20 is
				// within followersCount; for example page 2 with followersCount 100 fetches, since
				// 60 <= 100.
				TwitterFactory tf = new TwitterFactory();
				Twitter twitter = tf.getInstance();
				AccessToken accestoken = new AccessToken(accessToken,accessTokenSecret);
				
				twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
				twitter.setOAuthAccessToken(accestoken);

				PagableResponseList<User> followers = twitter.getFollowersList(Long.parseLong(accessUserId), nextCursor);
				
				// iterate all followers from current twitter page
				for (User user : followers) {
					InviteContact inviteContact = new InviteContact(
							user.getId() + "",
							user.getName(),
							user.getName(),
							null,
							user.getMiniProfileImageURL(),
							false,
							false);
					
					twNewContacts.add(inviteContact);
					twCacheContacts.add(inviteContact);
				}

				// Stores the cursor for the next fetch. The result below carries it too.
				followersCursorCache.put(accessUserId, followers.getNextCursor());
			} catch(TwitterException e){
				// On failure the cached list and cursor are left unchanged, so a later call
				// retries from the same cursor.
				Log.e(TwitterManager.class.getName() , "Twitter service or network is unavailable: " + e.getMessage());
			}
		}
		
		// The cursor lookup cannot be null because the entry was set above; an empty array means
		// the page lies beyond followersCount or the fetch failed.
		return new TwitterSearchResult(twNewContacts.toArray(new InviteContact[0]), followersCursorCache.get(accessUserId));
	}
	
	/**
	 * Returns true only when the direct message call finishes without a TwitterException;
	 * twitterId must parse as a long.
	 */
	public static boolean sendDirectMessage(String accessToken, String accessTokenSecret, String twitterId, String message){
		boolean isOk = false;
		try {
			TwitterFactory tf = new TwitterFactory();
			Twitter twitter = tf.getInstance();
			AccessToken accestoken = new AccessToken(accessToken,accessTokenSecret);
			
			twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
			twitter.setOAuthAccessToken(accestoken);
			
			twitter.sendDirectMessage(Long.parseLong(twitterId), message);
			isOk = true;
		} catch (TwitterException e) {
			Log.e(TwitterManager.class.getName() , "Twitter service or network is unavailable" , e);
		}
		
		return isOk;
	}
	
	/**
	 * Posts message as a status on the authenticated account and reports success the same way as
	 * sendDirectMessage.
	 */
	public static boolean updateStatus(String accessToken, String accessTokenSecret, String message){
		boolean isOk = false;
		try {
			TwitterFactory tf = new TwitterFactory();
			Twitter twitter = tf.getInstance();
			AccessToken accestoken = new AccessToken(accessToken,accessTokenSecret);
			
			twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
			twitter.setOAuthAccessToken(accestoken);
			
			twitter.updateStatus(message);
			isOk = true;
		} catch (TwitterException e) {
			Log.e(TwitterManager.class.getName() , "Twitter service or network is unavailable" , e);
		}
		
		return isOk;
	}

}
