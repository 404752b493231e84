package com.wellaren.context;

import com.wellaren.data.forum.ForumModule;

/** The app's settings, read from res/raw/settings.json. */
public class Settings {
	public final Theme theme = new Theme();
	public final ForumModule module = new ForumModule();

	public static class Theme {
		/** "DARK" picks the dark layouts; any other value the light ones. */
		public String PrimaryBgColor;
		public String ActionBarBgColor;
	}
}
