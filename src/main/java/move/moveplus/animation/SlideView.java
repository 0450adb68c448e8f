/*
 * Gives a LinearLayout six slide helpers that each load one animation resource with the Context
 * kept by the constructors, start it on this view and then set the enabled flag. Slides that bring
 * the view in (slideUp, slideInLeft, slideInRight) enable it, and slides that move it out or down
 * disable it, so the view takes input only while it is in place. Unlike FrameLayoutSlide,
 * visibility is never changed here.
 */
package move.moveplus.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import move.moveplus.R;

public class SlideView extends LinearLayout {
    private Context context;
    /**
     * Holds only the most recently loaded animation, and each helper call replaces it.
     */
    private Animation animation ;

    public SlideView(Context context) {
        super(context);
        this.context = context;
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void slideOutLeft() {
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        startAnimation(animation);
        this.setEnabled(false);
    }

    public void slideOutRight() {
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
        startAnimation(animation);
        this.setEnabled(false);
    }

    public void slideUp() {
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_up_button);
        startAnimation(animation);
        this.setEnabled(true);
    }

    public void slideDown() {
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_down_button);
        startAnimation(animation);
        this.setEnabled(false);
    }

    public void slideInLeft() {
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        startAnimation(animation);
        this.setEnabled(true);
    }

    public void slideInRight() {
        animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        startAnimation(animation);
        this.setEnabled(true);
    }

}
