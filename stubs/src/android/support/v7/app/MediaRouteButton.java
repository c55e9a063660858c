package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for mediarouter-v7's MediaRouteButton (mediarouter is not served): the cast button,
 * drawing its remote indicator. No remote route is ever found, so the button stays hidden.
 */
public class MediaRouteButton extends View {

    private Drawable remoteIndicator;

    public MediaRouteButton(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        remoteIndicator = d;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (remoteIndicator != null) {
            remoteIndicator.setBounds(0, 0, getWidth(), getHeight());
            remoteIndicator.draw(canvas);
        }
    }
}
