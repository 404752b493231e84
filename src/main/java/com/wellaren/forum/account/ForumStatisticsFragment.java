/*
 * Loads the forum statistics for one module on a background task and shows them as rows of a list
 * card, or shows an empty view when nothing usable comes back. onActivityCreated reads the module
 * id, hides both views and starts the first StatisticsLoadTask. The refresh menu item and an
 * activity result with request code 111 start new loads. The task fetches through forumStore off
 * the main thread, then onPostExecute turns each non-null count into a formatted StatisticItem,
 * builds a fresh StatisticsCardAdapter and fades out the progress bar. A theme PrimaryBgColor of
 * exactly "DARK" selects dark layouts and title colors; any other value selects light ones.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticItem;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.service.forum.ServiceResult;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fl.studio.tools.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	/**
	 * Set in onCreate; onCreateView, the adapter and the header all read theme settings from it,
	 * so they depend on onCreate having run first.
	 */
	protected ApplicationContext appContext;
	/**
	 * Holds the most recent load; the refresh handler checks its status to avoid starting a second
	 * load while one is running.
	 */
	private StatisticsLoadTask loadTask;
	/**
	 * Bundle.getLong returns 0 when the "ARG_MODULE_ID" argument is absent.
	 */
	protected long moduleId;
	/**
	 * Looked up once; loadStatistics checks its statistics field to decide whether the module must
	 * be loaded before asking for statistics.
	 */
	private ForumModule module;
	private CardViewNative statsCard;
	private TextView emptyView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called and no refresh item
		// appears.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return (appContext.settings.theme.PrimaryBgColor.equals("DARK")) ? inflater.inflate(R.layout.forum_statistics_dark, null) : inflater.inflate(R.layout.forum_statistics_light, null);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		moduleId = getArguments().getLong("ARG_MODULE_ID");
		module = appContext.forumStore.getModule(moduleId);

		// Found through the activity's whole view tree rather than this fragment's own view.
		statsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		statsCard.setVisibility(View.GONE);
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// Both views are hidden first, so the outcome of this load alone decides which of them
		// becomes visible.
		loadTask = new StatisticsLoadTask();
		loadTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			// Pick the refresh icon that contrasts with the action bar color
			int tone = ColorUtils.getContrastColor(Color.parseColor(appContext.settings.theme.ActionBarBgColor));
			if (tone == Color.WHITE) {
				refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Only start a new load when none is running
			if (loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED) {
				loadTask = new StatisticsLoadTask();
				loadTask.execute();
			}
			break;
		}
		// Returning the superclass result means the refresh tap is not reported as consumed here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 111 reloads regardless of resultCode and without checking whether a load is
		// already running.
		if (requestCode == 111) {
			loadTask = new StatisticsLoadTask();
			loadTask.execute();
		}
	}

	private final class StatisticsLoadTask extends BackgroundTask {
		@Override
		protected final void onPreExecute() {
			try {
				ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final Object doInBackground() {
			// The value reaches onPostExecute as a plain Object; it is null when loadStatistics
			// caught an exception.
			return loadStatistics();
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			@SuppressWarnings("unchecked")
			ServiceResult<ForumStatistics> retData = (ServiceResult<ForumStatistics>) result;
			// Once detached, getString and getActivity can no longer be used, so every UI update
			// is skipped, including the progress fade.
			if (!isAdded()) {
				return;
			}

			if (retData != null && retData.success && retData.data != null) {
				// Uses the default locale's pattern with grouping, so in an English locale 1234567
				// becomes "1,234,567".
				DecimalFormat myFormatter = new DecimalFormat();
				List<StatisticItem> items = new ArrayList<StatisticItem>();
				// Each count may be null and is then skipped; the rows that remain keep a fixed
				// order: threads, posts, members, active, online, guests.
				if (retData.data.totalThreads != null) {
					StatisticItem item = new StatisticItem();
					item.label = getString(R.string.total_threads);
					item.value = myFormatter.format(retData.data.totalThreads);
					items.add(item);
				}

				if (retData.data.totalPosts != null) {
					StatisticItem item = new StatisticItem();
					item.label = getString(R.string.total_posts);
					item.value = myFormatter.format(retData.data.totalPosts);
					items.add(item);
				}

				if (retData.data.totalMembers != null) {
					StatisticItem item = new StatisticItem();
					item.label = getString(R.string.total_members);
					item.value = myFormatter.format(retData.data.totalMembers);
					items.add(item);
				}

				if (retData.data.activeMembers != null) {
					StatisticItem item = new StatisticItem();
					item.label = getString(R.string.active_members);
					item.value = myFormatter.format(retData.data.activeMembers);
					items.add(item);
				}

				if (retData.data.totalOnline != null) {
					StatisticItem item = new StatisticItem();
					item.label = getString(R.string.total_online);
					item.value = myFormatter.format(retData.data.totalOnline);
					items.add(item);
				}

				if (retData.data.guestOnline != null) {
					StatisticItem item = new StatisticItem();
					item.label = getString(R.string.guest_online);
					item.value = myFormatter.format(retData.data.guestOnline);
					items.add(item);
				}

				// A successful result whose six counts are all null still ends in the empty view.
				if (items.size() > 0) {
					// A new adapter is built on every load, so no rows from an earlier load
					// remain.
					StatisticsCardAdapter adapter = new StatisticsCardAdapter(appContext);
					adapter.items = items;
					adapter.init();
					// The first load attaches the card. Later loads pass the new adapter to
					// replaceCard() instead.
					if (statsCard.getCard() == null) {
						statsCard.setCard(adapter);
					} else {
						statsCard.replaceCard(adapter);
					}
					statsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

			} else {
				statsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// The error message is shown only when it is non-empty; a null result shows just
				// the empty view.
				if (retData != null && retData.message != null && retData.message.length() > 0) {
					Toast.makeText(getActivity(), retData.message, Toast.LENGTH_LONG).show();
				}
			}

			try {
				// getView is null once the view is destroyed, and the fade is skipped in that
				// case.
				if (getView() != null) {
					final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
					final Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					// The bar stays visible while it fades and is set to GONE only when the
					// animation ends.
					fadeOutAnim.setAnimationListener(new ProgressHideListener(progressBar));
					progressBar.startAnimation(fadeOutAnim);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		private ServiceResult<ForumStatistics> loadStatistics() {
			ServiceResult<ForumStatistics> result = null;
			try {
				// Exceptions from either store call are logged and null is returned, which
				// onPostExecute treats as a failed load.
				if (module.statistics == null) {
					appContext.forumStore.loadModule(moduleId);
				}
				result = appContext.forumStore.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return result;
		}

	}

	/**
	 * Hides the given progress bar when the fade-out animation finishes; the start and repeat
	 * callbacks do nothing.
	 */
	final class ProgressHideListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public final void onAnimationStart(Animation animation) {

		}

		@Override
		public final void onAnimationRepeat(Animation animation) {

		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public final class StatisticsCardAdapter extends CardWithList {
		/**
		 * Assigned by the fragment before init(), which builds the rows from it.
		 */
		List<StatisticItem> items;
		private List<CardWithList.ListObject> rows;

		public StatisticsCardAdapter(Context context) {
			super(context);
		}

		@Override
		protected final CardHeader initCardHeader() {
			StatisticsCardHeader header = new StatisticsCardHeader(mContext);
			header.mTitle = ForumStatisticsFragment.this.getString(R.string.statistics);
			return header;
		}

		@Override
		protected final void initCard() {
			// The card is only built when there is at least one item, and the fragment's own
			// emptyView covers the empty case.
			setUseEmptyView(false);
		}

		@Override
		protected final List<CardWithList.ListObject> initChildren() {
			// The row list is rebuilt from items on every call, so items must be assigned before
			// the card asks for rows. The fragment sets it before calling init().
			rows = new ArrayList<CardWithList.ListObject>();

			for (StatisticItem item : items) {
				StatisticsRow row = new StatisticsRow(this);
				row.label = item.label;
				row.value = item.value;
				// Every row gets the same list icon; only the label and value differ between rows.
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;
				rows.add(row);
			}

			return rows;
		}

		@Override
		public final View setupChildView(CardWithList.ListObject rowObject, View row) {

			TextView label = (TextView) row.findViewById(R.id.row_label);
			TextView value = (TextView) row.findViewById(R.id.row_value);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			StatisticsRow statisticsRow = (StatisticsRow) rowObject;
			label.setText(statisticsRow.label);
			// Shorten long values so they fit in the row
			if (statisticsRow.value.length() > 20) {
				value.setText(statisticsRow.value.substring(0, 19) + "...");
			} else {
				value.setText(statisticsRow.value);
			}

			icon.setImageResource(statisticsRow.iconRes);
			// Tints the icon with a partly transparent color (alpha 200 out of 255).
			icon.setColorFilter(Color.argb(200, 60, 178, 239));

			return row;
		}

		@Override
		public final int getChildLayoutId() {
			// Chosen per row by the same "DARK" test that picks the fragment layout.
			return (appContext.settings.theme.PrimaryBgColor.equals("DARK")) ? R.layout.forum_statistics_cardwithlist_item_dark : R.layout.forum_statistics_cardwithlist_item_light;
		}

		public final class StatisticsRow extends CardWithList.DefaultListObject {
			public String label;
			public String value;
			public int iconRes;

			public StatisticsRow(Card card) {
				super(card);
				// Tapping a row shows its full value, including any part cut off in the row.
				setOnItemClickListener(new CardWithList.OnItemClickListener() {
					@Override
					public final void onItemClick(CardWithList.ListObject cardRow) {

						StatisticsRow row = (StatisticsRow) cardRow;
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		public final class StatisticsCardHeader extends CardHeader {
			/**
			 * When this is null or empty, setupInnerViewElements hides the header icon instead of
			 * loading an image.
			 */
			public String imageUrl;

			public StatisticsCardHeader(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				// Returns early on a null view, so neither the icon nor the title is touched.
				if (view == null) {
					return;
				}

				SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (icon != null) {
					if (TextUtils.isEmpty(imageUrl)) {
						icon.setVisibility(View.GONE);
					} else {
						try {
							// Passing the old controller lets the view reuse it, and automatic
							// animation playback is turned off; a bad URL is logged and the icon
							// is left as it was.
							icon.setController(Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(false).setOldController(icon.getController())
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).build());
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}

				TextView cardHeaderTitle = (TextView) view.findViewById(R.id.card_header_title);
				if (cardHeaderTitle != null) {
					cardHeaderTitle.setText(mTitle);
					// The title color follows the same "DARK" test, using separate dark and light
					// title color resources.
					if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
						cardHeaderTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						cardHeaderTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}

			}
		}

	}
}
