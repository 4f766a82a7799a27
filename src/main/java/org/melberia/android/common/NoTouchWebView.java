/*
 * WebView that keeps touch away from its content: it intercepts every touch event and then
 * declines to handle it, so the touch is not consumed and goes back to the parent. It also never
 * takes focus and shows no scrollbars.
 */
package org.melberia.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NoTouchWebView extends WebView {
	public NoTouchWebView(Context context) {
		super(context);
		setFocusable(false);
		setClickable(false);
		setVerticalScrollbarOverlay(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	public NoTouchWebView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setFocusable(false);
		setClickable(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
