// Stand-in for the status-bar utility library: colours the status bar.
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {
    /**
     * Unlike the library, which adds a coloured view below Lollipop, this stub has no version
     * check and always sets the window's status-bar colour.
     */
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(darken(color, statusBarAlpha));
    }

    private static int darken(int color, int alpha) {
        if (alpha == 0) return color;
        float f = 1 - alpha / 255f;
        return Color.argb(255, (int) (Color.red(color) * f + 0.5f),
                (int) (Color.green(color) * f + 0.5f), (int) (Color.blue(color) * f + 0.5f));
    }
}
