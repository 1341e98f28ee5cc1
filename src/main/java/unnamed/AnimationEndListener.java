/*
 * Subclasses override only the callbacks they need, such as onAnimationEnd, rather than all three
 * listener methods.
 */
package unnamed;

import android.view.animation.Animation;

/** An Animation.AnimationListener whose methods do nothing until overridden. */
public class AnimationEndListener implements Animation.AnimationListener {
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
