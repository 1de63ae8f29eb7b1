/*
 * Converts dp to whole pixels with rounding; for example, 10 dp at density 2.75 gives 27.5, which
 * rounds to 28.
 */
package com.lanvomex.utils;

import android.content.Context;

public class Density {

	public static int dp2px(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
