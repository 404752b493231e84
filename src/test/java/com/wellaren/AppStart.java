package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fl.studio.tools.R;
import com.wellaren.forum.account.ForumHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start, no test: Android's part, played by Robolectric. With the stand-in forum up, it
 * launches the manifest's launcher activity, lets the account screen load, prints what it shows
 * and writes target/start.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ForumHost {
	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends AppCompatActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
		AppCompatActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		waitUntil(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
		SimpleDraweeView avatar = activity.findViewById(R.id.card_account).findViewById(R.id.card_header_ico);
		waitUntil(() -> avatar.getHierarchy().hasImage());
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
		System.out.println("Account card: " + rows(activity, R.id.card_account));
		System.out.println("Forum card: " + rows(activity, R.id.card_forum));

		View window = activity.getWindow().getDecorView();
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the avatar's fade-in, begun by that draw, ends
		window.draw(new Canvas(screenshot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
