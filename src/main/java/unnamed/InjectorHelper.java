package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Notifier of view changes. While one is current (between replaceNotifier calls), every Attachable
 * that registers is collected by it; notifyViewChanged then lets each of them bind its views.
 */
public class InjectorHelper {
    private static InjectorHelper current;

    private final Set<Attachable> listeners = new LinkedHashSet<>();

    /** Makes notifier current (null for none) and returns the previous current one. */
    public static InjectorHelper replaceNotifier(InjectorHelper notifier) {
        InjectorHelper previous = current;
        current = notifier;
        return previous;
    }

    /** Registers the listener with the current notifier, if there is one. */
    public static void register(Attachable listener) {
        if (current != null) {
            current.listeners.add(listener);
        }
    }

    /** Calls bindViews(host) on every listener registered with this notifier. */
    public void notifyViewChanged(ViewHost host) {
        for (Attachable listener : listeners) {
            listener.bindViews(host);
        }
    }
}
