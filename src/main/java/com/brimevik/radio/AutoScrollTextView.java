package com.brimevik.radio;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text that scrolls sideways when it is wider than the view.
 */
public class AutoScrollTextView extends TextView {

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    public void startScroll() {
        // A marquee runs while the view is selected.
        setSelected(true);
    }
}
