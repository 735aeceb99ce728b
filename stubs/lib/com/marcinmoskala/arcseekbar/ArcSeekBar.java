/*
 * Stand-in for the ArcSeekBar library view (no registry serves it), written from the app's
 * callers: a view that draws an arc filled to setProgress(int) out of 100 in the colours given to
 * setProgressGradient(int...). See README.md.
 */
package com.marcinmoskala.arcseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * This stub view only draws a fixed 240-degree arc and handles no touch, so progress changes only
 * through setProgress, unlike the library's seek bar, which the user can drag.
 */
public class ArcSeekBar extends View {
    private static final float START_ANGLE = 150f;
    private static final float SWEEP_ANGLE = 240f;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int[] gradient = {Color.DKGRAY, Color.DKGRAY};
    private int progress;

    public ArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(24f);
        track.setColor(Color.LTGRAY);
        fill.set(track);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgressGradient(int... colors) {
        gradient = colors.length > 1 ? colors : new int[]{colors[0], colors[0]};
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = track.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight() * 2f) - 2 * inset;
        bounds.set((getWidth() - size) / 2f, inset, (getWidth() + size) / 2f, inset + size);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, track);
        SweepGradient shader = new SweepGradient(bounds.centerX(), bounds.centerY(), gradient, null);
        fill.setShader(shader);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE * progress / 100f, false, fill);
    }
}
