/*
 * Wraps one PopupWindow sized to its content view. Show and dismiss check isShowing first, so a
 * repeated show or dismiss does nothing instead of acting twice.
 */
package com.lanvomex.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Shows a view in a wrap_content popup.
 */
public class PopupWindowFactory {
	private PopupWindow mPop;

	public PopupWindowFactory(Context context, View view) {
		mPop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		if (!mPop.isShowing()) {
			mPop.showAtLocation(parent, gravity, x, y);
		}
	}

	public void dismiss() {
		if (mPop.isShowing()) {
			mPop.dismiss();
		}
	}
}
