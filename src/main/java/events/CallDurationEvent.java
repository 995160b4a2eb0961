/*
 * Stores the given Bundle by reference, so later changes to that Bundle show through to
 * subscribers.
 */
package events;

import android.os.Bundle;

/** EventBus event: the duration of a finished call, in its extras. */
public class CallDurationEvent {
    private final Bundle extras;

    public CallDurationEvent(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
