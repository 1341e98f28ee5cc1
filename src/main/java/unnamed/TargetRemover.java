/*
 * Removes a target id from the wrapped transition and returns itself for chaining.
 */
package unnamed;

class TargetRemover extends TransitionDelegate {
    @Override
    public TransitionOperations removeTarget(int targetId) {
        this.transition.removeTarget(targetId);
        return this;
    }
}
