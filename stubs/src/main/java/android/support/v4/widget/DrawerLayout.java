// Stand-in for the Android support library (android.support.v4.widget.DrawerLayout): the first child is the content,
// a child with layout_gravity start is the drawer, hidden until opened and then shown over the dimmed content.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener mListener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerListener(DrawerListener listener) {
        mListener = listener;
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    /**
     * The drawer opens at once, with no slide, and onDrawerOpened is called right away. The
     * support library animates the drawer and reports it open when the slide settles.
     */
    public void openDrawer(int gravity) {
        View drawer = drawer(gravity);
        if (drawer.getVisibility() != VISIBLE) {
            drawer.setVisibility(VISIBLE);
            if (mListener != null) {
                mListener.onDrawerOpened(drawer);
            }
        }
    }

    public void closeDrawer(int gravity) {
        View drawer = drawer(gravity);
        if (drawer.getVisibility() == VISIBLE) {
            drawer.setVisibility(INVISIBLE);
            if (mListener != null) {
                mListener.onDrawerClosed(drawer);
            }
        }
    }

    private View drawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
        }
        return drawer;
    }

    private View findDrawer(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (side != 0 && side == edge(child)) {
                return child;
            }
        }
        return null;
    }

    private int edge(View child) {
        int g = ((LayoutParams) child.getLayoutParams()).gravity;
        return Gravity.getAbsoluteGravity(g, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int edge = edge(child);
        return edge == Gravity.LEFT || edge == Gravity.RIGHT;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The content under the scrim still receives touches here. In the support library, a tap
        // on the scrim closes the drawer.
        if (!isDrawer(child) && (isDrawerOpen(Gravity.LEFT) || isDrawerOpen(Gravity.RIGHT))) {
            canvas.drawColor(0x99000000);
        }
        return result;
    }
}
