/*
 * Fetches pictures on a cached thread pool and hands them to an ImageListener on the main thread.
 * Each download is kept as a file in the cache dir, so later calls for the same URL decode that
 * file instead of fetching it again. The file name is the MD5 of the URL in hex. A download is
 * written to a .part file first and then renamed into place, so only complete files count as
 * cached.
 */
package co.zenletor.leonis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures over HTTP and keeps each one as a file directly in the context's cache dir, named
 * after its URL, so a cached picture is not fetched again.
 */
public class Image {

	public static interface ImageListener {
		public void onDone(View view, Bitmap bitmap);
	}

	private final File cacheDir;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private Image(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * A new loader on the given context's cache dir.
	 */
	public static Image getInstance(Context context) {
		return new Image(context.getCacheDir());
	}

	private File cacheFile(String url) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
		// Sign 1 makes BigInteger read the digest as a positive number, and %032x pads it with
		// leading zeros, so every name is exactly 32 hex digits.
		return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
	}

	private static void download(String url, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != 200) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			// Writing beside the final name keeps a half-written download from passing the exists
			// check in getBitmap.
			File part = new File(file.getPath() + ".part");
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			out.close();
			in.close();
			// A failed rename raises an exception, so the caller ends up with a null bitmap.
			if (!part.renameTo(file)) throw new IOException("cannot write " + file);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Calls listener.onDone on the main thread, with a null bitmap when the picture cannot be had.
	 * A null listener is allowed.
	 */
	public void getBitmap(final String url, final View view, final ImageListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					File file = cacheFile(url);
					// A cached file is used without asking the server again.
					if (!file.exists()) download(url, file);
					bitmap = BitmapFactory.decodeFile(file.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) listener.onDone(view, result);
					}
				});
			}
		});
	}

	public void onDestory() {
		executor.shutdown();
	}
}
