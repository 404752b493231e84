/*
 * Shows a forum module's account screen as two cards. One card lists account actions that depend
 * on the sign-in state, and the other holds forum-wide links. onActivityCreated reads the module
 * id, looks up the module session, hides both card views and starts LoadCardsTask. That task
 * fetches forum info and the account off the UI thread, then builds fresh cards from the session,
 * swaps them into the views and fades the progress bar out. The options menu offers a refresh that
 * reruns the task and, under MainActivity, a search box that opens a search activity. Card row
 * clicks launch per-module activities carrying the module id; sign-out clears stored credentials
 * and restores the session in a background task.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fl.studio.tools.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	/**
	 * Read from the "ARG_MODULE_ID" argument in onActivityCreated and sent under the same extra
	 * key to every activity this fragment starts.
	 */
	protected long moduleId;
	private SearchView searchView;
	/**
	 * Set in onCreate from the host activity's application context; theme settings, forumStore and
	 * accountStore are all reached through it, so onCreate must run before any view, menu or card
	 * code.
	 */
	protected ApplicationContext context;
	/**
	 * Looked up in onActivityCreated; cards read its info and account only when they are built, so
	 * what they show is the session state at the moment LoadCardsTask finishes.
	 */
	private ForumModule session;
	/**
	 * Assigned in onCreateOptionsMenu; onQueryTextSubmit collapses it, so a submit depends on the
	 * menu having been created.
	 */
	protected MenuItem searchItem = null;
	private CardViewNative forumCard;
	private CardViewNative accountCard;
	/**
	 * Holds the most recent load; it is replaced on every new run, so the refresh check always
	 * looks at the latest task's status.
	 */
	private LoadCardsTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the framework never calls onCreateOptionsMenu for this fragment, and
		// neither refresh nor search would appear.
		setHasOptionsMenu(true);
		// The cast requires the application object to be an ApplicationContext; any other type
		// throws ClassCastException here.
		context = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;

		// Only the exact string "DARK" picks the dark layout; any other value, including "dark",
		// falls to the light one, and PrimaryBgColor must be non-null.
		if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
			rootView = inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			rootView = inflater.inflate(R.layout.forum_account_light, null);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getLong returns 0 when the key is absent, so a missing argument silently selects module
		// id 0.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		session = context.forumStore.getModule(moduleId);

		// Init cards
		accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);

		forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);

		// Load task
		loadTask = new LoadCardsTask();
		// First load; later loads come from the refresh item or from onActivityResult.
		loadTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		// Any exception during menu setup is logged, leaving the menu as inflated with default
		// icons and search visibility.
		try {
			// Get reference to refresh item
			MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);

			// Get reference to search item
			searchItem = menu.findItem(R.id.menu_search);

			// Search is hidden only when it is both disallowed and the user is signed out; a
			// signed-in user passes this check whatever isSearchAllowed returns.
			if (!session.isSearchAllowed() && !session.isSignedIn()) {
				searchItem.setVisible(false);
			} else if (!(getActivity() instanceof MainActivity)) {
				searchItem.setVisible(false);
			} else {
				searchItem.setVisible(true);

				// Set Search Action Bar
				searchView = (SearchView) searchItem.getActionView();

				// This inner try lets a failure while configuring the search view still reach the
				// icon recoloring below.
				try {
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_hint));
					SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

					if (null != searchManager) {
						// Searchable info comes from the host activity's component, so the search
						// box uses whatever searchable configuration that activity declares.
						SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
						searchView.setSearchableInfo(info);
					}
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				// The action bar color is parsed and its contrast color picks the icon set: a
				// white contrast gives white icons, and any other result gives black ones. A
				// string Color.parseColor cannot read throws, and the outer catch logs it.
				int titleTextColor = ColorUtils.getContrastColor(Color.parseColor(context.settings.theme.ActionBarBgColor));
				if (titleTextColor == Color.WHITE) {
					// Change image color
					itemRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
					searchItem.setIcon(R.drawable.ic_search_white_24dp);
				} else {
					// Change image color
					itemRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
					searchItem.setIcon(R.drawable.ic_search_black_24dp);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	/**
	 * Returning false keeps SearchView's default close handling of clearing the text and
	 * iconifying.
	 */
	public boolean onClose() {
		return false;
	}

	/**
	 * Returning false means typing does nothing beyond SearchView's default; queries act only on
	 * submit.
	 */
	public boolean onQueryTextChange(String query) {
		return false;
	}

	/**
	 * Returning true marks the submit as handled, so SearchView does not fire its own search
	 * intent; collapsing the item returns the action bar to its icon state.
	 */
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(context, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		context.startActivity(intent);
		searchItem.collapseActionView();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the refresh id is handled here; every item, refresh included, still goes on to the
		// superclass call.
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// Only reload when no load has run yet or the previous one has finished
				if (loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED) {
					loadTask = new LoadCardsTask();
					loadTask.execute();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 111 reloads the cards; any other request code does nothing here beyond
		// the superclass call.
		if (requestCode == 111) {
			loadTask = new LoadCardsTask();
			loadTask.execute();
		}
	}

	/**
	 * Card of forum-level links, rebuilt from scratch on every LoadCardsTask run; it always has at
	 * least one row.
	 */
	public final class ForumInfoCard extends CardWithList {

		private List<CardWithList.ListObject> items;

		public ForumInfoCard(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			// avatarUrl is never set on this header, so its icon view is always hidden.
			ForumInfoCardHeader header = new ForumInfoCardHeader(this.mContext);
			header.mTitle = getString(R.string.forum);
			return header;
		}

		@Override
		protected void initCard() {
			// No empty view is needed, because initChildren always adds the statistics row.
			setUseEmptyView(false);
		}

		@Override
		protected List<CardWithList.ListObject> initChildren() {
			items = new ArrayList<CardWithList.ListObject>();

			// People is shown only when info is loaded, the forum is not locked, and either
			// guestSearch is "1" or the user is signed in. For example, a signed-in user with info
			// still null gets no People row.
			boolean isVisible = false;
			if (session.info != null && session.isLocked() == false) {
				if ((session.info.guestSearch != null && session.info.guestSearch.equals("1")) || session.isSignedIn()) {
					isVisible = true;
				}
			}
			if (isVisible) {
				ForumInfoItem item = new ForumInfoItem(this);
				item.label = getString(R.string.people);
				item.action = "PEOPLE";
				item.iconRes = R.drawable.ic_group_grey600_48dp;
				items.add(item);
			}

			// Statistics is added unconditionally, after People, so the list has one or two rows.
			ForumInfoItem item = new ForumInfoItem(this);
			item.label = getString(R.string.statistics);
			item.action = "STATISTICS";
			item.iconRes = R.drawable.ic_view_list_grey600_18dp;
			items.add(item);

			return items;
		}

		public final class ForumInfoCardHeader extends CardHeader {
			public String avatarUrl;

			public ForumInfoCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView cardHeaderIcoView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (cardHeaderIcoView != null) {
						// A null or empty URL hides the icon. Otherwise Fresco loads the URL,
						// reusing the view's old controller, and any exception is only logged.
						if (TextUtils.isEmpty(avatarUrl)) {
							cardHeaderIcoView.setVisibility(View.GONE);
						} else {
							try {
								DraweeController controller = Fresco.newDraweeControllerBuilder()
																	.setAutoPlayAnimations(false)
																	.setOldController(cardHeaderIcoView.getController())
																	.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
																	.build();
								cardHeaderIcoView.setController(controller);
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}
					TextView cardHeaderTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (cardHeaderTitle != null) {
						cardHeaderTitle.setText(mTitle);

						// Title color follows the same "DARK" check used for the layouts.
						if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
							cardHeaderTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
						} else {
							cardHeaderTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
						}

					}
				}

			}
		}

		@Override
		public View setupChildView(CardWithList.ListObject cardItem, View view) {
			// Binds one row. value is never assigned in this card, so row_value is set to null and
			// shows no text.
			TextView rowLabel = (TextView) view.findViewById(R.id.row_label);
			TextView rowValue = (TextView) view.findViewById(R.id.row_value);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			ForumInfoItem item = (ForumInfoItem) cardItem;
			rowLabel.setText(item.label);
			rowValue.setText(item.value);
			// The tint's alpha of 200 out of 255 is about 78% opacity.
			icon.setImageResource(item.iconRes);
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		public int getChildLayoutId() {
			// The row layout is chosen per theme each time the library asks, using the same "DARK"
			// comparison as onCreateView.
			if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		/**
		 * Row model whose action string decides, on click, which activity opens; an action with no
		 * matching branch does nothing.
		 */
		public final class ForumInfoItem extends CardWithList.DefaultListObject {

			public String label;
			public String value;
			public int iconRes;
			public String action;

			public ForumInfoItem(Card parentCard) {
				super(parentCard);
				// Each row gets its own listener in the constructor. The click compares action
				// with equals, so action must be non-null by the time the row is clicked.
				setOnItemClickListener(new CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(CardWithList.ListObject cardItem) {
						ForumInfoItem clickedItem = (ForumInfoItem) cardItem;
						if (clickedItem.action.equals("STATISTICS")) {
							Intent intent = new Intent(context, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (clickedItem.action.equals("PEOPLE")) {
							Intent intent = new Intent(context, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						}
					}
				});
			}
		}
	}

	/**
	 * Card of account actions whose rows depend on sign-in state and forum permissions at build
	 * time.
	 */
	public final class AccountCard extends CardWithList {

		private List<CardWithList.ListObject> items;

		public AccountCard(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			AccountCardHeader header = new AccountCardHeader(this.mContext);
			// The username becomes the title only when signed in with a non-empty username.
			// Otherwise the title is the generic account string and avatarUrl stays null, which
			// makes the header show a default avatar.
			if (session.isSignedIn() && !TextUtils.isEmpty(session.account.userName)) {
				header.mTitle = session.account.userName;
				header.avatarUrl = session.account.avatarUrl;
			} else {
				header.mTitle = getString(R.string.account);
			}
			return header;
		}

		@Override
		protected void initCard() {
			setUseEmptyView(false);
		}

		@Override
		protected List<CardWithList.ListObject> initChildren() {
			// Row order is sign in, sign up, messages, conversations, profile, sign out. Signed
			// out with signUpEnabled "1" gives Sign in and Sign up. Signed in with both
			// permissions gives Messages, Conversations, Profile and Sign out; the two sets never
			// mix.
			items = new ArrayList<CardWithList.ListObject>();

			if (!session.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_in);
				item.action = "SIGNIN";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(item);
			}

			// Sign up also needs forum info loaded and signUpEnabled exactly equal to "1"; a null
			// info or any other value leaves it out.
			if (!session.isSignedIn() && session.info != null && session.info.signUpEnabled != null && session.info.signUpEnabled.equals("1")) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_up);
				item.action = "SIGNUP";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(item);
			}

			if (session.isSignedIn() && session.canViewMessages()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.messages);
				item.action = "MESSAGE";
				item.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(item);
			}

			if (session.isSignedIn() && session.canViewConversations()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.conversations);
				item.action = "CONVERSATION";
				item.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(item);
			}

			if (session.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.profile);
				item.action = "PROFILE";
				item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
				items.add(item);
			}

			if (session.isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_out);
				item.action = "SIGNOUT";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(item);
			}

			return items;
		}

		public final class AccountCardHeader extends CardHeader {
			public String avatarUrl;

			public AccountCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView cardHeaderIcoView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (cardHeaderIcoView != null) {
						try {
							// Unlike the forum card header, an empty URL here still shows an icon,
							// using the themed default avatar resource.
							if (TextUtils.isEmpty(avatarUrl)) {
								if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
									cardHeaderIcoView.setController(Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(false).setOldController(cardHeaderIcoView.getController()).setImageRequest(
										ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).build());
								} else {
									cardHeaderIcoView.setController(Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(false).setOldController(cardHeaderIcoView.getController()).setImageRequest(
										ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).build());
								}
							} else {
								DraweeController controller = Fresco.newDraweeControllerBuilder()
																	.setAutoPlayAnimations(false)
																	.setOldController(cardHeaderIcoView.getController())
																	.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
																	.build();
								cardHeaderIcoView.setController(controller);
							}
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
					TextView cardHeaderTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (cardHeaderTitle != null) {
						cardHeaderTitle.setText(mTitle);

						if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
							cardHeaderTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
						} else {
							cardHeaderTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
						}

					}
				}

			}
		}

		@Override
		public View setupChildView(CardWithList.ListObject cardItem, View view) {
			TextView rowLabel = (TextView) view.findViewById(R.id.row_label);
			TextView rowValue = (TextView) view.findViewById(R.id.row_value);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			AccountItem item = (AccountItem) cardItem;
			rowLabel.setText(item.label);
			rowValue.setText(item.value);
			icon.setImageResource(item.iconRes);
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		public int getChildLayoutId() {
			if (context.settings.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		public final class AccountItem extends CardWithList.DefaultListObject {

			public String label;
			public String value;
			public int iconRes;
			public String action;

			public AccountItem(Card parentCard) {
				super(parentCard);
				setOnItemClickListener(new CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(CardWithList.ListObject cardItem) {
						AccountItem clickedItem = (AccountItem) cardItem;
						// Dispatches on the row's action string; each branch starts an activity
						// from the application context with the module id extra.
						if (clickedItem.action.equals("MESSAGE")) {
							Intent intent = new Intent(context, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (clickedItem.action.equals("CONVERSATION")) {
							Intent intent = new Intent(context, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (clickedItem.action.equals("SETTINGS")) {
							Intent intent = new Intent(context, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (clickedItem.action.equals("PEOPLE")) {
							Intent intent = new Intent(context, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(intent);
						} else if (clickedItem.action.equals("PROFILE")) {
							// Sign-in is checked again at click time, because the session may have
							// changed since the card was built.
							if (session.isSignedIn()) {
								Intent intent = new Intent(context, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", session.account.userName);
								intent.putExtra("ARG_USER_ID", session.account.userId);
								context.startActivity(intent);
							}
						} else if (clickedItem.action.equals("SIGNIN")) {
							Intent intent = new Intent(context, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Sign in and sign up start through the host activity, so their
							// results arrive at that activity's onActivityResult, under request
							// codes 3 and 7.
							getActivity().startActivityForResult(intent, 3);
						} else if (clickedItem.action.equals("SIGNUP")) {
							Intent intent = new Intent(context, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (clickedItem.action.equals("SIGNOUT")) {
							// Sign-out asks for confirmation first; "no" has a null listener, so
							// it only dismisses the dialog.
							new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// The in-memory account is cleared first, then the
											// stored username and password for this session are
											// set to null.
											session.account = null;
											context.accountStore.setUsername(session, null);
											context.accountStore.setPassword(session, null);
											// MainActivity.reloadModules is called only when
											// MainActivity hosts this fragment.
											new LoadAccountTask().execute();
											if (getActivity() instanceof MainActivity) {
												((MainActivity) getActivity()).reloadModules();
											}
										}

									}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}
		}
	}

	/**
	 * Loads the forum info and account in the background, then rebuilds both cards on the UI
	 * thread.
	 */
	private final class LoadCardsTask extends BackgroundTask {

		@Override
		protected Object doInBackground() {
			// The Boolean from syncAccount reaches onPostExecute, which builds the cards whether
			// the sync succeeded or not, from whatever the session holds.
			return syncAccount();
		}

		@Override
		protected void onPostExecute(Object result) {
			// If the fragment was detached while the task ran, getString and getActivity would not
			// work, so nothing is built in that case.
			if (isAdded()) {
				// Add account card
				AccountCard accountCardItem = new AccountCard(context);
				// init must run before the card is attached; the first load uses setCard and later
				// loads use replaceCard to swap out the existing card.
				accountCardItem.init();
				if (accountCard.getCard() == null) {
					accountCard.setCard(accountCardItem);
				} else {
					accountCard.replaceCard(accountCardItem);
				}
				accountCard.setVisibility(View.VISIBLE);

				// Add forum card
				ForumInfoCard forumCardItem = new ForumInfoCard(context);
				forumCardItem.init();
				if (forumCard.getCard() == null) {
					forumCard.setCard(forumCardItem);
				} else {
					forumCard.replaceCard(forumCardItem);
				}
				forumCard.setVisibility(View.VISIBLE);

				// Progressbar
				try {
					if (getView() != null) {
						Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
						ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
						// A fade animation does not change visibility by itself, so the listener
						// sets the bar to GONE when the fade ends.
						fadeOut.setAnimationListener(new ProgressHideListener(progress));
						progress.startAnimation(fadeOut);
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {

			try {
				// If getView is still null here, the exception is caught and logged, and the work
				// in doInBackground goes ahead without a visible progress bar.
				getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		/**
		 * Fetches info only when it is missing, and refreshes the account only when none is held.
		 * With both present it does nothing and returns true; any exception is logged and gives
		 * false.
		 */
		private Boolean syncAccount() {

			try {
				if (session.info == null) {
					context.forumStore.fetchInfo(moduleId);
				}

				if (session.account == null) {
					// Stored credentials are copied into forumStore only when it has none, so
					// credentials already there are kept.
					if (!context.forumStore.hasCredentials()) {
						String userName = context.accountStore.getUsername(session);
						String password = context.accountStore.getPassword(session);
						context.forumStore.saveCredentials(userName, password);
					}
					context.forumStore.refreshAccount(moduleId);
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return false;
			}

			return true;
		}

	}

	/**
	 * Hides the given progress bar when its animation ends.
	 */
	final class ProgressHideListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	}

	/**
	 * Restores the module session after sign-out and clears the store's cached data.
	 */
	private final class LoadAccountTask extends BackgroundTask {

		private boolean loaded;

		@Override
		protected Object doInBackground() {
			// Stores the result of restoreSession in loaded, then sets the store's cachedResult
			// and cachedConfig to null.
			loaded = context.forumStore.restoreSession(moduleId);
			context.forumStore.cachedResult = null;
			context.forumStore.cachedConfig = null;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The only post-run step is the isAdded check; nothing in the UI is updated by this
			// task.
			try {
				if (!isAdded()) {
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
		}

	}
}
