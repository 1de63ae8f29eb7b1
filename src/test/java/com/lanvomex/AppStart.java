/*
 * Smoke test that builds MainActivity through Robolectric. It prints the title text and whether
 * the web view and the failure view are visible. It asserts nothing, so it passes whenever
 * start-up does not throw, and the printed lines describe the start state.
 */
package com.lanvomex;

import android.view.View;
import android.widget.TextView;

import com.job.netsearch.R;
import com.lanvomex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: Robolectric creates App from the manifest and launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		// setup() drives create, start, resume and visible, so the views are laid out before they
		// are read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView title = main.findViewById(R.id.text_top_title);
		System.out.println("MainActivity title: " + title.getText());
		System.out.println("page (webView) visible: " + (main.findViewById(R.id.webView).getVisibility() == View.VISIBLE));
		System.out.println("failure view (ll_center) visible: " + (main.findViewById(R.id.ll_center).getVisibility() == View.VISIBLE));
	}
}
