package com.apple.atve.generic;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

/**
 * The screen's frame, and the fitting of widget frames into it less the border strips that the
 * accessibility provider's border nodes cover.
 */
public class ScreenHelper {
    private static final int BORDER = 5;

    public final Rect FRAME_RECT;
    private final Rect mPaddedRect;

    public ScreenHelper(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        FRAME_RECT = new Rect(0, 0, size.x, size.y);
        mPaddedRect = new Rect(FRAME_RECT);
        mPaddedRect.inset(BORDER, BORDER);
    }

    /**
     * The part of rect inside the screen less its borders; empty when nothing of it is inside.
     */
    public Rect fitToPaddedScreen(Rect rect) {
        Rect fitted = new Rect(rect);
        if (!fitted.intersect(mPaddedRect)) {
            fitted.setEmpty();
        }
        return fitted;
    }

    public boolean isRectCompletelyOffScreen(Rect rect) {
        return !Rect.intersects(FRAME_RECT, rect);
    }
}
