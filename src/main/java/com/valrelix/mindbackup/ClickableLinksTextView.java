/*
 * Opens a ClickableSpan when a tap ends while no text is selected. It maps the touch point through
 * the layout to a text offset and looks for a link there. Every other touch, and any tap that hits
 * no link, goes to the normal TextView handling, so selection keeps working.
 */
package com.valrelix.mindbackup;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A selectable TextView whose links still open on a tap: the arrow key movement method it uses
 * for selection does not click them.
 */
public class ClickableLinksTextView extends TextView {

    public ClickableLinksTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getText() instanceof Spanned
                && getLayout() != null && !hasSelection()) {
            Layout layout = getLayout();
            // Touch coordinates are relative to the view, so the padding is taken off and the
            // scroll is added to reach layout coordinates.
            int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
            int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
            // If links overlap, only the first span found is clicked, and the event is consumed.
            if (links.length > 0) {
                links[0].onClick(this);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
