/*
 * The flag is fixed at construction, so every subscriber reading one event sees the same outcome.
 */
package events;

/** EventBus event: the call-signalling session signed in (or failed to). */
public class RtmRegisteredEvent {
    private final boolean registered;

    public RtmRegisteredEvent(boolean registered) {
        this.registered = registered;
    }

    public boolean isRegistered() {
        return registered;
    }
}
