/*
 * Checks that the store detail and market screens show the store data the backend returns, and
 * that each screen's request queue stops when the screen is destroyed. A snapshot of dispatchers
 * is taken before a screen is built; after destroy, the test waits until every live dispatcher
 * thread was already in that snapshot.
 */
package com.brivevel.dyd.shz.activity;

import static com.brivevel.dyd.shz.activity.MendianActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.brivevel.dyd.shz.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

public class ShopDetailActivityTest extends AppTestBase {

	@Test
	public void showsStoreInfoAndItsRatingsNewestFirst() throws Exception {
		MendianActivity m = MendianActivityTest.openStore(1);
		shadowOf(m).clickMenuItem(R.id.ckmd);
		// Taken just before building the screen, so any dispatcher started after this belongs to
		// that screen.
		Set<Thread> before = dispatchers();
		ActivityController<ShopDetailActivity> detail = Robolectric.buildActivity(ShopDetailActivity.class, shadowOf(m).getNextStartedActivity()).setup();
		ShopDetailActivity d = detail.get();
		// Fields fill asynchronously; an empty name means the answer has not arrived.
		waitFor(() -> !text(d, R.id.shop_name).isEmpty());
		assertEquals("010-65110001", text(d, R.id.shop_phone));
		assertEquals("00:00 ~ 23:59", text(d, R.id.shop_time));
		assertEquals("¥20.00", text(d, R.id.send_price));
		assertEquals("4.0", text(d, R.id.shop_score));
		// The rating count appears in full-width brackets.
		assertEquals("（3）", text(d, R.id.evaluation_num));
		assertEquals("大米很好，送货及时", text(d, R.id.evaluation_content));

		d.findViewById(R.id.pinjiaLayout).performClick();
		// The intent is taken before destroy so the ratings list can still be opened from it.
		Intent ratings = shadowOf(d).getNextStartedActivity();
		detail.destroy(); // the screen's queue stops with it
		waitFor(() -> before.containsAll(dispatchers()));
		PinjiaListActivity p = Robolectric.buildActivity(PinjiaListActivity.class, ratings).setup().get();
		ListView list = (ListView) p.findViewById(R.id.listView);
		// The list shows four ratings, the first with a masked account.
		waitFor(() -> list.getCount() == 4);
		assertEquals("139****5678", ((JSONObject) list.getItemAtPosition(0)).getString("yhzh"));
		assertEquals("送货很快", ((JSONObject) list.getItemAtPosition(2)).getString("pjnr"));
	}

	@Test
	public void marketShowsDeliveryTermsAndHours() {
		backend("garble?path=/shop/get"); // a broken answer first: the failure view offers a reload
		Set<Thread> before = dispatchers();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketActivity.class).putExtra("shopid", "S002").putExtra("name", "阳光超市(王府井店)");
		ActivityController<MarketActivity> controller = Robolectric.buildActivity(MarketActivity.class, intent).setup();
		MarketActivity market = controller.get();
		// The failure button is looked up by id until it appears.
		waitFor(() -> market.findViewById(R.id.failedButton) != null);
		market.findViewById(R.id.failedButton).performClick();
		// After the reload, the address filling in marks the answer as received.
		waitFor(() -> !text(market, R.id.shopAddress).isEmpty());
		assertEquals("配送费:¥3.00  满¥39.00免费配送", text(market, R.id.psxxTextView));
		assertEquals("08:00 ~ 22:00", text(market, R.id.yysjTextView));
		assertEquals("010-65220002", text(market, R.id.phoneTextView));
		controller.destroy();
		waitFor(() -> before.containsAll(dispatchers()));
	}
}
