/*
 * Runs the app end to end for up to 30 s of real time. Each round hands service starts to the
 * service and runs 100 ms of looper time. It then answers the app's link and device lines as the
 * head unit, prints view-state changes and replaces the screen with each activity the app starts.
 * The loop stops once view state 9 is reached after the device report has been sent. Then the last
 * screen's decor view is drawn into a PNG and the host is closed.
 */
package com.sytenia.phonecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.sytenia.phonecontrol.activity.StartActivity;
import com.sytenia.phonecontrol.common.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts PhoneControl as Android launches it, Robolectric being the host, and plays the rest of
 * the host (see Host): the head unit answers the link and reports HDMI mode with shadow on.
 * Prints each view state and each line the head unit receives, and saves the final screen to
 * target/phonecontrol-screen.png. Run: mvn -q test -Dtest=PhoneControlLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneControlLauncher {

	@Test
	public void launch() throws Exception {
		Host host = new Host(Host.HANDS_FREE);
		host.connectHeadset();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(StartActivity.class).setup();
		int viewState = -1;
		boolean reported = false;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && !(AppState.viewState == 9 && reported)) {
			host.startServices();
			host.idle(100);
			Thread.sleep(20);
			for (String line : host.readLines()) {
				System.out.println("head unit received: " + line);
				if (line.startsWith(">>APK,LINK,VADPLUS")) {
					// Every link request gets the host's link answer, however often the app sends
					// one.
					host.send(">>HOST,LINK,VADPLUS");
				} else if (line.startsWith(">>APK,DEVICE") && !reported) {
					// The device report goes out only once: reported blocks repeats and is also
					// half of the loop's exit condition.
					host.send(">>HOST,DEVICE,1,1,0");
					reported = true;
				}
			}
			if (AppState.viewState != viewState) {
				viewState = AppState.viewState;
				System.out.println("view state: " + viewState);
			}
			Intent next = shadowOf(host.app).getNextStartedActivity();
			if (next != null) {
				System.out.println("activity started: " + next.getComponent().getShortClassName());
				// The old screen is paused and stopped before the new one is built from the
				// started intent, so the new activity receives that intent and its extras.
				screen.pause().stop();
				screen = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
				ViewPager guide = screen.get().findViewById(R.id.first_use_viewpager);
				if (guide != null) {
					// The user swipes to the guide's last page and presses its start button.
					guide.setCurrentItem(3);
					// A second of looper time lets the page change and any delayed main-looper
					// work finish before the button is pressed.
					host.idle(1000);
					View start = screen.get().findViewById(R.id.first_use_btn);
					Host.touch(start, MotionEvent.ACTION_DOWN);
					Host.touch(start, MotionEvent.ACTION_UP);
				}
			}
		}
		View root = screen.get().getWindow().getDecorView();
		// The decor view must already have a nonzero laid-out size, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/phonecontrol-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: " + png.getPath() + ", final view state: " + AppState.viewState);
		host.close();
	}
}
