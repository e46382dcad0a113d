/*
 * Checks that the user guide shows four pages whose dots follow the current page, whether the page
 * changes by swipe or by a dot tap. The start button swaps its background while pressed, and its
 * release opens StartActivity, finishes the guide and clears AppState.startupChecked.
 */
package com.sytenia.phonecontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.sytenia.phonecontrol.Host;
import com.sytenia.phonecontrol.R;
import com.sytenia.phonecontrol.common.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {

	/**
	 * The current page's dot is the one disabled and every other dot is enabled, so exactly one of
	 * the four dots differs; the count of four matches the adapter count asserted in the test.
	 */
	private static void assertCurrentDot(LinearLayout dots, int page) {
		for (int i = 0; i < 4; i++) {
			assertEquals(i != page, dots.getChildAt(i).isEnabled());
		}
	}

	@Test
	public void guidePagesFollowSwipesAndDotsAndStartButtonReturns() {
		Host host = new Host(Host.HANDS_FREE);
		// Set to true first so that the false at the end proves the start button cleared it.
		AppState.startupChecked = true;
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.first_use_viewpager);
		LinearLayout dots = guide.findViewById(R.id.first_use_layout);
		assertEquals(4, pager.getAdapter().getCount());
		assertCurrentDot(dots, 0);
		pager.setCurrentItem(1);
		assertCurrentDot(dots, 1);
		dots.getChildAt(3).performClick();
		assertEquals(3, pager.getCurrentItem());
		assertCurrentDot(dots, 3);
		// Advances the main looper clock by 1000 ms before the button is touched.
		host.idle(1000);
		View start = guide.findViewById(R.id.first_use_btn);
		Host.touch(start, MotionEvent.ACTION_DOWN);
		// A press shows fisrt_guide_btn_2; the release below restores fisrt_guide_btn_1, and only
		// that release starts StartActivity and finishes the guide.
		assertEquals(R.drawable.fisrt_guide_btn_2, shadowOf(start.getBackground()).getCreatedFromResId());
		Host.touch(start, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.fisrt_guide_btn_1, shadowOf(start.getBackground()).getCreatedFromResId());
		assertEquals(StartActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
		assertFalse(AppState.startupChecked);
	}
}
