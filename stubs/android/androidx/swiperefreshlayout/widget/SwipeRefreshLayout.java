/*
 * Stand-in for androidx's SwipeRefreshLayout (not served by the registries here): a downward pull
 * that starts while its child is scrolled to the top calls the listener; while refreshing it draws
 * a small dot in the first scheme colour.
 */
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final float pullDistance;
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRefreshListener listener;
    private boolean refreshing;
    private float startY = -1;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = 64 * getResources().getDisplayMetrics().density;
        dot.setColor(0xFF0D6EFD);
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Keeps only the first colour, unlike the library, whose spinner cycles through every colour
     * given.
     */
    public void setColorSchemeColors(int... colors) {
        if (colors.length > 0) dot.setColor(colors[0]);
    }

    private boolean childAtTop() {
        return getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> startY = childAtTop() ? event.getY() : -1;
            case MotionEvent.ACTION_MOVE -> {
                return startY >= 0 && event.getY() - startY > touchSlop;
            }
            default -> startY = -1;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && startY >= 0) {
            boolean pulled = event.getY() - startY > pullDistance;
            startY = -1;
            if (pulled && !refreshing) {
                setRefreshing(true);
                if (listener != null) listener.onRefresh();
            }
        }
        return startY >= 0 || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A still dot here; the library draws an animated spinner that also follows the pull.
        if (refreshing) canvas.drawCircle(getWidth() / 2f, pullDistance / 2, pullDistance / 6, dot);
    }
}
