/*
 * Frame layout that sees touches before its children do. It tells the hosting activity about every
 * press, and about a release when the touch lasted longer than SCROLL_TIME.
 */
package com.zenrozo.ntaxi.util.map;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenrozo.ntaxi.ui.MainActivity;

public class TouchableWrapper extends FrameLayout {

	private static final long SCROLL_TIME = 20L;
	private UpdateMapAfterUserInterection updateMapAfterUserInterection;
	private long lastTouched = 0;

	public interface UpdateMapAfterUserInterection {

		public void onUpdateMapAfterUserInterection();

		public void onTapMap();
	}

	public TouchableWrapper(Context context) {
		super(context);
		try {
			// Fails with ClassCastException unless the context is a MainActivity; the catch
			// rethrows it with the context's name in the message.
			updateMapAfterUserInterection = (MainActivity) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement UpdateMapAfterUserInterection");
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouched = SystemClock.uptimeMillis();
			updateMapAfterUserInterection.onTapMap();
			break;
		case MotionEvent.ACTION_UP:
			long now = SystemClock.uptimeMillis();
			// Down at 1000 ms and up at 1015 gives 15, so no update fires; up at 1030 gives 30, so
			// the update fires.
			if (now - lastTouched > SCROLL_TIME) {
				updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

}
