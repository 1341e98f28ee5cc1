package unnamed;

/**
 * The chainable operations on a wrapped transition.
 */
public interface TransitionOperations {

    TransitionOperations removeTarget(int targetId);
}
