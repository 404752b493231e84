package com.wellaren.data.forum;

/** The forum's config as it sends it: guestSearch and signUpEnabled are "1" or "0". */
public class ForumInfo {
	public String guestSearch;
	public String signUpEnabled;
	public boolean closed;
}
