package events

/** Posted when a call screen opens (idle false) and when it closes (idle true). */
class CallStateEvent(val idle: Boolean)
