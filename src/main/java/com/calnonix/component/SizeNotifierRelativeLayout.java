package com.calnonix.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.calnonix.util.AndroidUtilities;

/**
 * A RelativeLayout that tells its delegate, at each layout, how tall the soft keyboard is: the
 * height of the window's root view that the visible display frame and the status bar
 * (AndroidUtilities.statusBarHeight) leave over, 0 when the keyboard is hidden.
 */
public class SizeNotifierRelativeLayout extends RelativeLayout {

	/**
	 * Receives the keyboard height.
	 */
	public interface SizeNotifierRelativeLayoutDelegate {
		void onSizeChanged(int height);
	}

	/**
	 * Told the keyboard height after each layout; may be null.
	 */
	public SizeNotifierRelativeLayoutDelegate delegate;

	private final Rect rect = new Rect();

	public SizeNotifierRelativeLayout(Context context) {
		super(context);
	}

	public SizeNotifierRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (delegate != null) {
			View rootView = getRootView();
			getWindowVisibleDisplayFrame(rect);
			int keyboardHeight = rootView.getHeight() - (rect.bottom - rect.top) - AndroidUtilities.statusBarHeight;
			delegate.onSizeChanged(Math.max(0, keyboardHeight));
		}
	}
}
