/*
 * WebView whose invalidate also calls an optional listener, on the same thread, right after the
 * framework's own invalidation. A caller can use this to check the content height each time the
 * view is redrawn.
 */
package com.ixrivan.library.qevlar.views;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that tells its listener each time it is invalidated, so its content height can be
 * read once the page is laid out.
 */
public class WebViewWithInvalidateListener extends WebView {

	public interface OnInvalidate {
		void onInvalidate();
	}

	private OnInvalidate onInvalidateListener = null;

	public WebViewWithInvalidateListener(Context context) {
		super(context);
	}

	/**
	 * A null listener removes the current one.
	 */
	public void setOnInvalidateListener(OnInvalidate listener) {
		onInvalidateListener = listener;
	}

	@Override
	public void invalidate() {
		// The super call comes first, so the view is already marked for redraw when the listener
		// runs. The listener fires on every invalidate, not just the first one.
		super.invalidate();
		if (onInvalidateListener != null) {
			onInvalidateListener.onInvalidate();
		}
	}
}
