/*
 * Follows renaming a member: the drawer's user centre shows the logged-in mobile and name, the
 * rename screen refuses an empty name, and a saved name reaches the backend, the local member
 * record, the user centre on resume and the drawer header. A second pass renames from the mine
 * screen, which starts the rename screen for a result and shows the returned name.
 */
package com.brivevel.dyd.shz.activity;

import static com.brivevel.dyd.shz.activity.LoginActivityTest.member;
import static com.brivevel.dyd.shz.activity.LoginActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class UserCenterActivityTest extends AppTestBase {

	@Test
	public void showsMemberAndRenamesOnServer() throws Exception {
		login();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.userCenter).performClick();
		ActivityController<UserCenterActivity> controller = Robolectric.buildActivity(UserCenterActivity.class, shadowOf(about).getNextStartedActivity()).setup();
		UserCenterActivity center = controller.get();
		// Opening the user centre from the drawer finishes the About screen.
		assertTrue(about.isFinishing());
		assertEquals(MOBILE, ((TextView) center.findViewById(R.id.userName)).getText().toString());
		assertEquals("张三", ((TextView) center.findViewById(R.id.name)).getText().toString());
		center.findViewById(R.id.xgxm).performClick();
		UpdateNameActivity update = Robolectric.buildActivity(UpdateNameActivity.class, shadowOf(center).getNextStartedActivity()).setup().get();
		EditText name = (EditText) update.findViewById(R.id.name);
		assertEquals("张三", name.getText().toString());
		name.setText("");
		// Submitting goes through the keyboard's done action.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("用户姓名不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("张三丰");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Success is only known from the toast, which appears after the server answers.
		waitFor(() -> "恭喜您，修改姓名成功。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("张三丰", user(MOBILE).getString("name"));
		// member reads the locally stored member for the mobile, which takes the new name as well.
		assertEquals("张三丰", member(MOBILE).getName());
		Intent main = shadowOf(update).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(update.isFinishing());
		// Pausing and resuming the user centre makes it reread the name; the drawer header shows
		// it as well.
		controller.pause().resume();
		assertEquals("张三丰", ((TextView) center.findViewById(R.id.name)).getText().toString());
		assertEquals("张三丰", ((TextView) MenuDrawerUtil.mDrawer.getMenuView().findViewById(R.id.name)).getText().toString());

		MineActivity mine = Robolectric.setupActivity(MineActivity.class);
		mine.findViewById(R.id.personalInfo).performClick();
		Intent rename = shadowOf(mine).getNextStartedActivityForResult().intent;
		UpdateNameActivity again = Robolectric.buildActivity(UpdateNameActivity.class, rename).setup().get();
		((EditText) again.findViewById(R.id.name)).setText("张无忌");
		((EditText) again.findViewById(R.id.name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> again.isFinishing());
		// The rename result is delivered to the mine screen by hand, with the rename screen's own
		// result code and data.
		shadowOf(mine).receiveResult(rename, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		assertEquals("张无忌", ((TextView) mine.findViewById(R.id.detail)).getText().toString());
	}
}
