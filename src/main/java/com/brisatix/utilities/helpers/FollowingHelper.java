/*
 * Keeps one optional callback that is told when the following count changes. Adding a listener
 * replaces the previous one, and initInstance replaces the singleton on every call.
 */
package com.brisatix.utilities.helpers;

public class FollowingHelper {

	public interface FollowingCallback {
		void onFollowingCountChanged();
	}
	
	private static FollowingHelper instance = null;
	private FollowingCallback followingListeners = null;
	
	public static FollowingHelper getInstance() {
		return instance;
	}
	
	public static void initInstance() {
		instance = new FollowingHelper();
	}

	public void addListener(FollowingCallback listener) {
		this.followingListeners = listener;
	}

	/**
	 * Clears the slot only when this exact listener is stored, so removing an older, replaced
	 * listener leaves the current one in place.
	 */
	public void removeListener(FollowingCallback listener) {
		if (this.followingListeners == listener)
			this.followingListeners = null;
	}
	
	public void notifyFollowingCountChanged() {
		if (followingListeners != null)
			followingListeners.onFollowingCountChanged();
	}
}
