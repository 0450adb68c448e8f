/*
 * Wraps a FrameLayout with two helpers that each load a slide animation resource using the stored
 * Context, start it on this view and then switch the view's visibility, so callers can show or
 * hide the panel with one call.
 */
package move.moveplus.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import move.moveplus.R;

public class FrameLayoutSlide extends FrameLayout {
    private Context context;
    private Animation animation ;

    public FrameLayoutSlide(Context context) {
        super(context);
        this.context = context;
    }

    public FrameLayoutSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FrameLayoutSlide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * The animation starts before the view becomes VISIBLE, so the view is shown while it slides
     * in.
     */
    public void slideUp() {
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        startAnimation(animation);
        this.setVisibility(VISIBLE);
    }

    public void slideDown() {
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        startAnimation(animation);
        this.setVisibility(GONE);
    }

}
