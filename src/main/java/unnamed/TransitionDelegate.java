package unnamed;

import android.transition.Transition;

/**
 * Base of the classes that operate on a wrapped transition.
 */
abstract class TransitionDelegate implements TransitionOperations {

    protected Transition transition;
}
