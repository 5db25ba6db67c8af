/*
 * Tests the sliding menu built on each screen: as a guest its header shows placeholders and member
 * entries go to login; once logged in, entries switch screens and record the chosen position.
 * Building a second drawer stops the first one's request queue, and the invite entry shares
 * server-supplied text to the WeChat timeline.
 */
package com.brivevel.dyd.shz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.activity.AboutActivity;
import com.brivevel.dyd.shz.activity.AddressListActivity;
import com.brivevel.dyd.shz.activity.DianyadianApplication;
import com.brivevel.dyd.shz.activity.LoginActivity;
import com.brivevel.dyd.shz.activity.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuDrawerUtilTest extends AppTestBase {

	@Test
	public void switchesPagesAndSendsGuestsToLogin() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("个人中心", ((TextView) about.findViewById(R.id.name)).getText().toString());
		assertEquals("登录后即可享受更多特权", ((TextView) about.findViewById(R.id.phone)).getText().toString());
		about.findViewById(R.id.wddd).performClick();
		// A guest is sent to login and the About screen stays open.
		assertEquals(LoginActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		assertFalse(about.isFinishing());
		login();
		about.findViewById(R.id.about).performClick();
		// Choosing the entry for the screen already shown starts nothing.
		assertNull(shadowOf(about).getNextStartedActivity());
		about.findViewById(R.id.wddz).performClick();
		assertEquals(AddressListActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		assertTrue(about.isFinishing());
		// Switching screens finishes the current one and stores the entry's position.
		assertEquals(3, DianyadianApplication.menuPosition);
	}

	@Test
	public void aNewDrawerStopsTheLastOnesQueue() {
		Robolectric.buildActivity(AboutActivity.class).setup();
		int before = dispatchers().size();
		Robolectric.buildActivity(AboutActivity.class).setup();
		// The earlier drawer's dispatcher threads end, so the count falls back to at most what it
		// was with one drawer.
		waitFor(() -> dispatchers().size() <= before);
	}

	@Test
	public void sharesTheServersTextToTheTimeline() throws Exception {
		login();
		Field loaded = MenuDrawerUtil.class.getDeclaredField("isWeixinFinish");
		loaded.setAccessible(true);
		// The private flag is reset so this test sees the share text loaded afresh, not carried
		// over from an earlier test.
		loaded.set(null, false);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		Toolbar bar = (Toolbar) about.findViewById(android.support.v7.appcompat.R.id.action_bar);
		ArrayList<View> home = new ArrayList<View>();
		// The toolbar's home button is found by its content description.
		bar.findViewsWithText(home, bar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		home.get(0).performClick(); // the drawer's home button opens the menu
		// Waits for both the text to load and the menu to show, so the share uses the server's
		// text.
		waitFor(() -> (Boolean) loaded.get(null) && MenuDrawerUtil.mDrawer.isMenuVisible());
		home.get(0).performClick();
		waitFor(() -> !MenuDrawerUtil.mDrawer.isMenuVisible());
		about.findViewById(R.id.yqhy).performClick();
		// sentShares records each message handed to the WeChat API; exactly one is sent.
		assertEquals(1, WXAPIFactory.sentShares.size());
		SendMessageToWX.Req share = WXAPIFactory.sentShares.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene);
		assertEquals("附近便利店，30分钟送到家", share.message.title);
		assertEquals("身边超市，下单即送，快来试试", share.message.description);
		assertEquals("http://api.shop.example/home/Pengyouquan/" + MOBILE, ((WXWebpageObject) share.message.mediaObject).webpageUrl);
	}
}
