/*
 * Robolectric tests of ForumStatisticsActivity against the test server from ForumHost. Each test
 * changes server.data or stops the server, starts the screen through launch, and checks the shown
 * rows, the empty view or the latest toast; the last test builds a StatisticsCardAdapter by hand.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fl.studio.tools.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.StatisticItem;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StatisticsScreenTest extends ForumHost {

	/**
	 * Starts the screen for the current module and returns only once the view with shownId is
	 * visible, so the assertions see the loaded screen rather than its first frame.
	 */
	private ForumStatisticsActivity launch(int shownId) throws InterruptedException {
		Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", app.settings.module.id);
		ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
		waitUntil(() -> activity.findViewById(shownId).getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void showsForumFiguresInOrderGroupedWithoutHiddenOne() throws Exception {
		JSONArray threads = server.data.getJSONArray("threads");
		// The 1000 added threads have no posts, so the thread count goes from the data's 3 to
		// 1,003 while the post and active-member counts stay as they were.
		for (int i = 0; i < 1000; i++) {
			threads.put(new JSONObject().put("posts", new JSONArray()));
		}
		// Hiding totalOnline removes the members-online row, which is why the expected list has
		// none.
		server.data.getJSONArray("hiddenStatistics").put("totalOnline");
		ForumStatisticsActivity activity = launch(R.id.card_statistics_stats);
		assertEquals(Arrays.asList("Statistics", "Threads 1,003", "Posts 5", "Members 3", "Active members 2", "Guests online 1"),
				rows(activity, R.id.card_statistics_stats));
		assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void refusedStatisticsShowEmptyViewAndForumMessage() throws Exception {
		server.data.put("statisticsForMembersOnly", true);
		launch(R.id.empty);
		assertEquals("Statistics are for members only.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableForumShowsEmptyViewWithoutToast() throws Exception {
		// With no server to answer, the empty view must appear with no toast, unlike a refusal,
		// which shows the forum's message.
		server.stop();
		launch(R.id.empty);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void longValueIsShortenedAndTapToastsItWhole() throws Exception {
		ForumStatisticsActivity activity = launch(R.id.card_statistics_stats);
		ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		StatisticItem item = new StatisticItem();
		item.label = "Posts";
		item.value = "123,456,789,012,345,678";
		ForumStatisticsFragment.StatisticsCardAdapter adapter = fragment.new StatisticsCardAdapter(app);
		adapter.items = Collections.singletonList(item);
		// init builds the header and rows that setCard then adds, so it must run before setCard.
		adapter.init();
		CardViewNative card = new CardViewNative(activity, null);
		card.setCard(adapter);
		// Child 0 is the header, so child 1 is the only row: its 23-character value keeps its
		// first 19 characters, followed by an ellipsis.
		assertEquals("123,456,789,012,345...", ((TextView) card.getChildAt(1).findViewById(R.id.row_value)).getText().toString());
		card.getChildAt(1).performClick();
		assertEquals("123,456,789,012,345,678", ShadowToast.getTextOfLatestToast());
	}
}
