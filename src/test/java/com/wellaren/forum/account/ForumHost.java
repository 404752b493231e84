package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fl.studio.tools.R;
import com.wellaren.context.ApplicationContext;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app as Android starts it, with the stand-in forum on the port that its settings name. */
public abstract class ForumHost {
	protected ApplicationContext app;
	protected ForumServer server;

	@Before
	public void startForum() throws Exception {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		server = new ForumServer("stubs/forum-server/forum.json", URI.create(app.settings.module.url).getPort());
	}

	@After
	public void stopForum() {
		server.stop();
	}

	/** Idles the main looper until the background work that condition waits for has arrived. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A card's header title, then each row's label and value, as shown. */
	public static List<String> rows(Activity activity, int cardId) {
		ViewGroup card = activity.findViewById(cardId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < card.getChildCount(); i++) {
			View row = card.getChildAt(i);
			TextView value = row.findViewById(R.id.row_value);
			String text = ((TextView) row.findViewById(i == 0 ? R.id.card_header_title : R.id.row_label)).getText().toString();
			rows.add(value == null || value.length() == 0 ? text : text + " " + value.getText());
		}
		return rows;
	}

	public static void tap(Activity activity, int cardId, String row) {
		((ViewGroup) activity.findViewById(cardId)).getChildAt(rows(activity, cardId).indexOf(row)).performClick();
	}

	/** The screen started last, checked to be of that class and for the module. */
	public Intent started(Class<? extends Activity> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(app.settings.module.id, intent.getLongExtra("ARG_MODULE_ID", 0));
		return intent;
	}
}
