/*
 * Builds the process-wide state once at start. It sets up Fresco, reads the settings JSON resource
 * into a Settings object, then creates the account store and the forum store for the settings'
 * single module. Activities, fragments and tests reach these public fields by casting the
 * application context.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.fl.studio.tools.R;
import com.wellaren.manager.AccountStore;
import com.wellaren.manager.ForumStore;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ApplicationContext extends Application {
	public Settings settings;
	public ForumStore forumStore;
	public AccountStore accountStore;

	@Override
	public void onCreate() {
		super.onCreate();
		// Java memory chunks and transcoder: the native image pipeline is not shipped.
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
		settings = new Settings();
		// A missing key or a malformed file fails the start with IllegalStateException, since
		// every listed theme and module key is read with a throwing getter.
		try (InputStream in = getResources().openRawResource(R.raw.settings)) {
			JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JSONObject theme = json.getJSONObject("theme");
			settings.theme.PrimaryBgColor = theme.getString("PrimaryBgColor");
			settings.theme.ActionBarBgColor = theme.getString("ActionBarBgColor");
			JSONObject module = json.getJSONObject("module");
			settings.module.id = module.getLong("id");
			settings.module.title = module.getString("title");
			settings.module.url = module.getString("url");
		} catch (Exception ex) {
			throw new IllegalStateException("res/raw/settings.json", ex);
		}
		accountStore = new AccountStore(this);
		// The forum store needs the account store, so this order matters. It gets the very
		// ForumModule object held in settings, so whatever it loads shows up there too.
		forumStore = new ForumStore(accountStore, settings.module);
	}

	/** The fragments start their screens through this context, which is no activity: each opens in a new task. */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
