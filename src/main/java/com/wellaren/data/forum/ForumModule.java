/*
 * Holds one forum's configured id, title and URL, plus what the store loads into info, account and
 * statistics. Each rule method answers false while the part it reads is still null.
 */
package com.wellaren.data.forum;

/** One forum from the settings, with what has been loaded from it. */
public class ForumModule {
	public long id;
	public String title;
	public String url;
	public ForumInfo info;
	public ForumAccount account;
	public ForumStatistics statistics;

	public boolean isSignedIn() {
		return account != null;
	}

	public boolean isSearchAllowed() {
		return info != null && "1".equals(info.guestSearch);
	}

	public boolean isLocked() {
		return info != null && info.closed;
	}

	public boolean canViewMessages() {
		return account != null && account.canViewMessages;
	}

	public boolean canViewConversations() {
		return account != null && account.canViewConversations;
	}
}
