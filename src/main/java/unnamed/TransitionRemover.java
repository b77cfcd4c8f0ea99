/*
 * When a transition is removed, this listener deletes it from the list that the map holds for the
 * holder's scene root, then unregisters itself from that transition; both references are fixed at
 * construction.
 */
package unnamed;

import java.util.ArrayList;

public final class TransitionRemover extends TransitionListenerBase {
    public final TransitionHolder transitionHolder;
    public final TransitionMap viewGroupTransitions;

    @Override
    public final void onTransitionRemoved(TransitionItem transition) {
        ArrayList transitions = this.viewGroupTransitions.get(this.transitionHolder.sceneRoot);
        transitions.remove(transition);
        transition.removeListener(this);
    }

    public TransitionRemover(TransitionHolder transitionHolder, TransitionMap viewGroupTransitions) {
        super();
        this.transitionHolder = transitionHolder;
        this.viewGroupTransitions = viewGroupTransitions;
    }
}
