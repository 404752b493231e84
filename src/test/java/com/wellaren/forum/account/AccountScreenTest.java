/*
 * Drives the account screen against the test forum server. Each test launches MainActivity, waits
 * for the forum card, then checks the rows of the account and forum cards, the options menu and
 * the screens that taps start. Credentials go into the account store, and config changes into the
 * server's data, before launch, so that the first load sees them.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.fl.studio.tools.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.forum.ForumModule;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest extends ForumHost {

	private MainActivity launch() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tests take the forum card turning visible as the sign that the background load has
		// finished.
		waitUntil(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
		return activity;
	}

	/**
	 * Writes the stored credentials, not the ones the forum store holds. They matter only at the
	 * next load, so call it before launch or before a refresh.
	 */
	private void signIn(String userName, String password) {
		ForumModule module = app.forumStore.getModule(app.settings.module.id);
		app.accountStore.setUsername(module, userName);
		app.accountStore.setPassword(module, password);
	}

	private ForumAccountFragment fragment(MainActivity activity) {
		// MainActivity.reloadModules places the fragment in android.R.id.content, so it is found
		// there.
		return (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The options menu as built once the module is loaded. */
	private Menu menu(MainActivity activity) {
		// Invalidating, then idling the main looper, rebuilds the menu, so item visibility and
		// icons reflect the loaded module rather than the first build.
		activity.supportInvalidateOptionsMenu();
		shadowOf(activity.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu();
	}

	@Test
	public void guestSeesSignInSignUpPeopleAndStatisticsThatOpenTheirScreens() throws Exception {
		MainActivity activity = launch();
		assertEquals("Wellaren Forum", activity.getSupportActionBar().getTitle());
		// rows() lists the header title first, then each row label. A guest gets sign-in and
		// sign-up rows while the server's config allows sign-up.
		assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), rows(activity, R.id.card_account));
		assertEquals(Arrays.asList("Forum", "People", "Statistics"), rows(activity, R.id.card_forum));

		tap(activity, R.id.card_account, "Sign in");
		// Sign-in and sign-up start from the activity for a result, with request codes 3 and 7.
		// The other rows start through the application context and are read with started().
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(3, signIn.requestCode);
		tap(activity, R.id.card_account, "Sign up");
		ShadowActivity.IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
		assertEquals(7, signUp.requestCode);
		// Checked against a literal module id, which has to match the id in the test settings.
		assertEquals(1, signUp.intent.getLongExtra("ARG_MODULE_ID", 0));
		tap(activity, R.id.card_forum, "People");
		// started() also checks that the intent carries the settings' module id.
		started(ForumPeopleActivity.class);
		tap(activity, R.id.card_forum, "Statistics");
		started(ForumStatisticsActivity.class);
	}

	@Test
	public void closedSignUpAndGuestSearchHideSignUpPeopleAndSearch() throws Exception {
		// Edited on the server before launch: the forum store keeps the config after its first
		// fetch, so a later edit would not be seen.
		server.data.getJSONObject("config").put("signUpEnabled", "0").put("guestSearch", "0");
		MainActivity activity = launch();
		assertEquals(Arrays.asList("Account", "Sign in"), rows(activity, R.id.card_account));
		assertEquals(Arrays.asList("Forum", "Statistics"), rows(activity, R.id.card_forum));
		// With guest search off, the search item is hidden along with the People row.
		assertFalse(menu(activity).findItem(R.id.menu_search).isVisible());
	}

	@Test
	public void signedInUserSeesOwnRowsThatOpenTheirScreens() throws Exception {
		// This user has both rights on the test server, so Messages and Conversations appear
		// between the name and Profile.
		signIn("alice", "alice-secret");
		MainActivity activity = launch();
		assertEquals(Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out"), rows(activity, R.id.card_account));

		tap(activity, R.id.card_account, "Messages");
		started(ForumMessageActivity.class);
		tap(activity, R.id.card_account, "Conversations");
		started(ForumConversationActivity.class);
		tap(activity, R.id.card_account, "Profile");
		Intent profile = started(ForumProfileActivity.class);
		// The profile screen gets the signed-in account's user name and id as extras.
		assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
		assertEquals(1, profile.getLongExtra("ARG_USER_ID", 0));
	}

	@Test
	public void signedInUserWithoutRightsSeesNoMessagesOrConversations() throws Exception {
		signIn("bob", "bob-secret");
		// Without either right, only Profile and Sign out follow the name.
		assertEquals(Arrays.asList("bob", "Profile", "Sign out"), rows(launch(), R.id.card_account));
	}

	@Test
	public void submittedSearchOpensSearchScreenWithQuery() throws Exception {
		MainActivity activity = launch();
		Menu menu = menu(activity);
		assertTrue(menu.findItem(R.id.menu_search).isVisible());
		// The action bar is dark, so its icons are white.
		assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

		// The action view is expanded first. setQuery with submit set to true then takes the
		// submit path, which should start the search screen with the query as ARG_SEARCH_QUERY.
		menu.findItem(R.id.menu_search).expandActionView();
		((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("rules", true);
		assertEquals("rules", started(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));
	}

	@Test
	public void signOutClearsStoredAccountAndShowsSignedOutCard() throws Exception {
		signIn("alice", "alice-secret");
		MainActivity activity = launch();
		tap(activity, R.id.card_account, "Sign out");
		// Confirms the sign-out dialog. The card updates later, so the test waits for the Sign in
		// row before checking that the module's account and both stored values are gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitUntil(() -> rows(activity, R.id.card_account).contains("Sign in"));
		ForumModule module = app.forumStore.getModule(app.settings.module.id);
		assertNull(module.account);
		assertNull(app.accountStore.getUsername(module));
		assertNull(app.accountStore.getPassword(module));
	}

	@Test
	public void signOutInAnotherHostClearsStoredAccount() throws Exception {
		signIn("alice", "alice-secret");
		// Hosts the fragment in an activity other than MainActivity, so sign-out is exercised
		// without MainActivity as host. commitNow attaches the fragment at once.
		ForumProfileActivity host = Robolectric.buildActivity(ForumProfileActivity.class).setup().get();
		ForumAccountFragment fragment = new ForumAccountFragment();
		Bundle arguments = new Bundle();
		arguments.putLong("ARG_MODULE_ID", app.settings.module.id);
		fragment.setArguments(arguments);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		waitUntil(() -> rows(host, R.id.card_account).contains("Sign out"));
		tap(host, R.id.card_account, "Sign out");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work before the stored name is checked.
		shadowOf(host.getMainLooper()).idle();
		assertNull(app.accountStore.getUsername(app.forumStore.getModule(app.settings.module.id)));
	}

	@Test
	public void refreshAndResult111ReloadTheCards() throws Exception {
		MainActivity activity = launch();
		// Credentials are stored after launch, so the first load shows a guest. Only the refresh
		// item's reload can bring in the signed-in name.
		signIn("alice", "alice-secret");
		fragment(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitUntil(() -> rows(activity, R.id.card_account).get(0).equals("alice"));

		CardViewNative card = activity.findViewById(R.id.card_account);
		Card shown = card.getCard();
		// Request code 111, with result code 0 and no data, should rebuild the cards. This is seen
		// as the account card holding a new Card object.
		fragment(activity).onActivityResult(111, 0, null);
		waitUntil(() -> card.getCard() != shown);
	}

	@Test
	public void darkThemePicksDarkLayoutsAndLightActionBarBlackIcons() throws Exception {
		// Changed on the live settings object before launch, so the activity and the fragment read
		// the new theme.
		app.settings.theme.PrimaryBgColor = "DARK";
		// Brightness of #FFEB3B is (299·255 + 587·235 + 114·59) / 1000 = 220. That is at least
		// 128, so the contrasting icons are black.
		app.settings.theme.ActionBarBgColor = "#FFEB3B";
		MainActivity activity = launch();
		TextView label = ((View) activity.findViewById(R.id.card_account)).findViewById(R.id.row_label);
		// The dark layouts draw the row labels in white.
		assertEquals(Color.WHITE, label.getCurrentTextColor());
		assertEquals(R.drawable.ic_search_black_24dp, shadowOf(menu(activity).findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
	}
}
