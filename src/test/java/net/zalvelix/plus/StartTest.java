package net.zalvelix.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.zalvelix.signin.view.AuthLoginActivity;

/** The start: the launcher shows the privacy notice, and agreeing leads to the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static void print(String title, View view) {
		StringBuilder out = new StringBuilder("== " + title + "\n");
		collect(view, out);
		System.out.print(out);
	}

	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView tv = (TextView) view;
			String text = tv.getText().length() > 0 ? tv.getText().toString() : "[" + tv.getHint() + "]";
			out.append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	@Test
	public void launcherShowsPrivacyNoticeThenSignIn() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(privacy);
		print("privacy notice", privacy.getWindow().getDecorView());
		TextView notice = privacy.getWindow().findViewById(R.id.tv_1);
		assertTrue(notice.getText().toString().contains(splash.getString(R.string.txt_privacy_policy)));

		privacy.getWindow().findViewById(R.id.tv_agree).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(AuthLoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.getSharedPreferences("Privacy", 0).getBoolean("Passed", false));
		AuthLoginActivity login = Robolectric.buildActivity(AuthLoginActivity.class, next).setup().get();
		print("sign-in", login.getWindow().getDecorView());
	}
}
