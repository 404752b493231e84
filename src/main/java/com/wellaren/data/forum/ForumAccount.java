package com.wellaren.data.forum;

/** The signed-in user as the forum sent it, with the user's rights. */
public class ForumAccount {
	public long userId;
	public String userName;
	public String avatarUrl;
	public boolean canViewMessages;
	public boolean canViewConversations;
}
