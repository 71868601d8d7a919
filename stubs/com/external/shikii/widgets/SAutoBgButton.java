/*
 * Stand-in for the SAutoBgButton widget: a Button that shows its state on its own background,
 * darkened while pressed and faded while disabled, so layouts need no state-list drawable.
 */
package com.external.shikii.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class SAutoBgButton extends Button {
    /** Black at this alpha is laid over the background while pressed. */
    private static final int PRESSED_SHADE = 0x55000000;
    private static final float DISABLED_ALPHA = 0.5f;

    public SAutoBgButton(Context context) {
        super(context);
    }

    public SAutoBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SAutoBgButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable background = getBackground();
        if (background != null) {
            // mutate() keeps the shade off other views sharing the same drawable.
            Drawable own = background.mutate();
            if (isPressed()) {
                own.setColorFilter(new PorterDuffColorFilter(PRESSED_SHADE, PorterDuff.Mode.SRC_ATOP));
            } else {
                own.clearColorFilter();
            }
            setAlpha(isEnabled() ? 1f : DISABLED_ALPHA);
        } else {
            setAlpha(!isEnabled() ? DISABLED_ALPHA : isPressed() ? 0.6f : 1f);
        }
    }
}
