/*
 * Drives AboutActivity through the update check, the download, the phone call, cache clearing and
 * feedback. The update test waits for the version dialog and accepts it, then runs DownLoadService
 * itself on the intent About started. It then checks that the installer intent points at the
 * downloaded file, with the bytes the backend served. The second test logs in, checks the dial
 * intent and the cache toast, then submits blank and real feedback and reads what the server
 * stored.
 */
package com.brivevel.dyd.shz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.service.DownLoadService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class AboutActivityTest extends AppTestBase {

	@Test
	public void checksForAnUpdateAndDownloadsIt() throws Exception {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.update).performClick();
		// ProgressDialog is a subclass of AlertDialog, so the spinner shown during the check would
		// also match; excluding it waits for the result dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
		assertEquals("1.新增订单评价\n2.优化附近门店列表", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Flushes anything the button's click posted before the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(about).getNextStartedService();
		assertEquals(DownLoadService.class.getName(), download.getComponent().getClassName());

		// Robolectric does not run started services by itself, so the test builds the service from
		// the captured intent and starts it with flags 0 and start id 1.
		Robolectric.buildService(DownLoadService.class, download).create().startCommand(0, 1);
		// The download runs on its own thread and posts back to the main looper, hence a wait
		// rather than one idle call.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent carries a file Uri, so its path leads to the downloaded file.
		File apk = new File(install.getData().getPath());
		assertEquals("dyd_v2.apk", apk.getName());
		assertEquals("stand-in update package /download/dyd_v2.apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void callsSendsFeedbackAndClearsTheCache() throws Exception {
		login();
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.score).performClick();
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:000-00000000", call.getDataString());

		about.findViewById(R.id.empty).performClick();
		assertEquals("已成功清空缓存", ShadowToast.getTextOfLatestToast());

		about.findViewById(R.id.feedback).performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		TextView content = (TextView) feedback.findViewById(R.id.feedbackContent);
		// Text made only of spaces gets the same refusal as empty text.
		content.setText("  ");
		feedback.findViewById(R.id.submit).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		content.setText("希望多些水果");
		feedback.findViewById(R.id.submit).performClick();
		// The activity finishes only after the server has answered the submission.
		waitFor(feedback::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		JSONArray stored = backend("state?what=feedback").getJSONArray("data");
		// A single stored entry shows that the blank attempt never reached the server.
		assertEquals(1, stored.length());
		assertEquals(MOBILE, stored.getJSONObject(0).getString("user"));
		assertEquals("希望多些水果", stored.getJSONObject(0).getString("content"));
	}
}
