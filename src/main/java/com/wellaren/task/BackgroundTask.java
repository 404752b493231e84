package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground() off the main thread between onPreExecute() and onPostExecute() on the
 * main thread. Tasks run one at a time in the order started, as AsyncTask's execute() does.
 */
public abstract class BackgroundTask {
	public enum TaskStatus { PENDING, RUNNING, FINISHED }

	private static final Executor SERIAL = Executors.newSingleThreadExecutor();

	public volatile TaskStatus status = TaskStatus.PENDING;

	protected abstract void onPreExecute();

	protected abstract Object doInBackground();

	protected abstract void onPostExecute(Object result);

	protected abstract void onCancelled();

	public final void execute() {
		status = TaskStatus.RUNNING;
		onPreExecute();
		final Handler main = new Handler(Looper.getMainLooper());
		SERIAL.execute(() -> {
			final Object result = doInBackground();
			main.post(() -> {
				status = TaskStatus.FINISHED;
				onPostExecute(result);
			});
		});
	}
}
