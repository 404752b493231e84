/*
 * Checks the module's rule methods, the forum store's sign-in refusal and session restore against
 * the test forum server, and the contrast colour rule. No activity is launched.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.wellaren.data.forum.ForumAccount;
import com.wellaren.data.forum.ForumInfo;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.manager.ForumStore;
import com.wellaren.util.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest extends ForumHost {

	@Test
	public void moduleRulesFollowInfoAndAccount() {
		ForumModule module = new ForumModule();
		// A fresh module has neither info nor account, so every rule answers false.
		assertFalse(module.isSignedIn() || module.isSearchAllowed() || module.isLocked() || module.canViewMessages() || module.canViewConversations());
		module.info = new ForumInfo();
		module.info.guestSearch = "0";
		module.info.closed = true;
		assertFalse(module.isSearchAllowed());
		assertTrue(module.isLocked());
		module.account = new ForumAccount();
		module.account.canViewConversations = true;
		// An account is present and carries only the conversation right, so canViewMessages stays
		// false.
		assertTrue(module.isSignedIn() && module.canViewConversations());
		assertFalse(module.canViewMessages());
	}

	@Test
	public void wrongPasswordIsRefusedWithForumMessage() throws Exception {
		ForumStore store = app.forumStore;
		// saveCredentials clears the cached answer, so refreshAccount posts a new sign-in. The
		// refusal leaves the account null and keeps the forum's message in cachedResult.
		store.saveCredentials("alice", "wrong");
		store.refreshAccount(app.settings.module.id);
		assertNull(store.getModule(app.settings.module.id).account);
		assertEquals("Wrong user name or password.", store.cachedResult.getString("message"));
	}

	@Test
	public void restoreSessionWithoutStoredCredentialsSignsOut() throws Exception {
		ForumStore store = app.forumStore;
		store.saveCredentials("alice", "alice-secret");
		store.refreshAccount(app.settings.module.id);
		assertTrue(store.getModule(app.settings.module.id).isSignedIn());
		// Nothing was written to the account store, so restoreSession holds null credentials.
		// refreshAccount then returns early and the module stays signed out.
		assertFalse(store.restoreSession(app.settings.module.id));
		assertFalse(store.hasCredentials() || store.getModule(app.settings.module.id).isSignedIn());
	}

	@Test
	public void contrastColorIsWhiteOnDarkAndBlackOnLight() {
		// For #1565C0, (299·21 + 587·101 + 114·192) / 1000 = 87, below 128, so white. #FFEB3B
		// gives 220, so black.
		assertEquals(Color.WHITE, ColorUtils.getContrastColor(Color.parseColor("#1565C0")));
		assertEquals(Color.BLACK, ColorUtils.getContrastColor(Color.parseColor("#FFEB3B")));
	}
}
