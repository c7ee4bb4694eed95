/*
 * Pairs a TextView with a LinkMovementMethod so the view reports whether a touch hit a link. The
 * movement method looks for a ClickableSpan under each DOWN or UP touch and, on a hit, sets the
 * view's linkHit flag. onTouchEvent clears that flag before each event and, while
 * dontConsumeNonUrlClicks is true, returns it in place of the TextView's result. The view must use
 * LocalLinkMovementMethod for linkHit ever to become true, or in that mode no touch is consumed.
 */
package com.jv.flyne.view;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView with clickable links that, by default, consumes a touch only when it lands on a link.
 * Other touches go on to the parent, so the detail view's double tap still works over the text.
 * dontConsumeNonUrlClicks(false) makes it handle every touch like a plain TextView, for a view
 * with its own OnClickListener.
 */
public class UrlTextView extends TextView {

	private boolean dontConsumeNonUrlClicks = true;
	private boolean linkHit;

	public UrlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reset per event, so an earlier link hit can't make a later touch count as consumed. The
		// super call below may set it again through the movement method.
		linkHit = false;
		boolean res = super.onTouchEvent(event);
		if (dontConsumeNonUrlClicks) {
			// Returning false for a non-link DOWN means this view gets no further events of that
			// gesture, so the parent handles them.
			return linkHit;
		}
		return res;
	}

	public void dontConsumeNonUrlClicks(boolean dontConsume) {
		dontConsumeNonUrlClicks = dontConsume;
	}

	/**
	 * LinkMovementMethod that tells a UrlTextView when a touch hit a link and lets other touches
	 * through.
	 */
	public static class LocalLinkMovementMethod extends LinkMovementMethod {

		private static LocalLinkMovementMethod instance;

		public static LocalLinkMovementMethod getInstance() {
			if (instance == null) {
				instance = new LocalLinkMovementMethod();
			}
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				// Turns view coordinates into layout coordinates by removing padding and adding
				// the scroll offset. For example, touch x 120, left padding 16 and scrollX 0 give
				// layout x 104.
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				// A zero-length range returns the spans that cover the offset under the touch.
				ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
				if (links.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						// Only UP runs the link. DOWN just highlights it by selecting the span's
						// text.
						links[0].onClick(widget);
					} else {
						Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
					}
					if (widget instanceof UrlTextView) {
						((UrlTextView) widget).linkHit = true;
					}
					return true;
				}
				// Not on a link: the highlight is cleared and Touch may still scroll the text, but
				// false is returned so the touch is not claimed.
				Selection.removeSelection(buffer);
				Touch.onTouchEvent(widget, buffer, event);
				return false;
			}
			// MOVE and other actions go straight to Touch for scrolling, and its result is
			// returned.
			return Touch.onTouchEvent(widget, buffer, event);
		}
	}
}
