package com.gallavio.android.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gallavio.client.controller.AccountStorageController;
import com.jazz.androidsync.R;

/**
 * The account's storage use drawn as a pie: the used part of the quota is the slice, the rest of
 * the circle is the free space. Nothing but the circle is drawn while the quota is unknown or
 * unlimited.
 */
public class PieGraph extends View {

    private static final float START_ANGLE = -90f;

    private final Paint freePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint usedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        freePaint.setColor(getResources().getColor(R.color.darkGray2_translucent));
        usedPaint.setColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawOval(bounds, freePaint);
        float usedFraction = getUsedFraction(new AccountStorageController());
        if (usedFraction > 0) {
            canvas.drawArc(bounds, START_ANGLE, 360f * usedFraction, true, usedPaint);
        }
    }

    /**
     * The used part is quota minus free when free is positive, else the whole quota, as the
     * storage label of the account computes it.
     */
    private float getUsedFraction(AccountStorageController storage) {
        if (!storage.isStorageAvailable() || storage.isUnlimited() || storage.getQuota() <= 0) {
            return 0;
        }
        long quota = storage.getQuota();
        long used = storage.getFreeQuota() > 0 ? quota - storage.getFreeQuota() : quota;
        return Math.min(1f, Math.max(0f, (float) used / quota));
    }
}
