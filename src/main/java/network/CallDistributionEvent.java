/*
 * Wraps the Bundle by reference; subscribers read the caller's details from its extras, not from
 * fields.
 */
package network;

import android.os.Bundle;

/** EventBus event: a call was offered to this user; extras NAME, IMAGE, MESSAGE, USERID. */
public class CallDistributionEvent {
    private final Bundle extras;

    public CallDistributionEvent(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
