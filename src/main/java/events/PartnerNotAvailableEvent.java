package events;

/** EventBus event: the called partner is not available. */
public class PartnerNotAvailableEvent {
}
