/*
 * Started service that downloads the address in the "url" extra into the app's external Downloads
 * directory, under the name from the "fileName" extra, on a new thread. When the copy ends, it
 * posts back through a Handler to either start the package installer on the file or show a failure
 * toast, and in both cases it then stops itself. START_NOT_STICKY means the system does not
 * restart the service after killing it mid-download.
 */
package com.brivevel.dyd.shz.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包，完成后打开安装界面
 */
public class DownLoadService extends Service {

	/**
	 * Built when the service object is created on the main thread, so posted runnables run on the
	 * main looper, where starting activities and showing toasts happen.
	 */
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("url");
		final File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), intent.getStringExtra("fileName"));
		new Thread() {
			public void run() {
				boolean success = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
					conn.disconnect();
					// Reached only after every byte has been written and both streams have been
					// closed; any exception before this leaves success false.
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The anonymous Runnable can capture only a final local, so the outcome is copied
				// here.
				final boolean finished = success;
				handler.post(new Runnable() {
					public void run() {
						if (finished) {
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							// Needed because the activity is started from a Service context rather
							// than from an Activity.
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(install);
						} else {
							Toast.makeText(DownLoadService.this, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
						}
						// Runs in both branches, so each start command ends the service after
						// exactly one attempt.
						stopSelf();
					}
				});
			}
		}.start();
		return START_NOT_STICKY;
	}
}
