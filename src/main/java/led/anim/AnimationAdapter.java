package led.anim;

import android.view.animation.Animation;

/**
 * Animation listener that does nothing; subclasses override the steps they need.
 */
public class AnimationAdapter implements Animation.AnimationListener {
    /**
     * Each callback is empty, so a subclass overrides only the events it handles.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
