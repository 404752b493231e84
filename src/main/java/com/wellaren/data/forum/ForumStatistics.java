package com.wellaren.data.forum;

/** The forum's figures; each stays null when the forum left it out. */
public class ForumStatistics {
	public Long totalThreads;
	public Long totalPosts;
	public Long totalMembers;
	public Long activeMembers;
	public Long totalOnline;
	public Long guestOnline;
}
