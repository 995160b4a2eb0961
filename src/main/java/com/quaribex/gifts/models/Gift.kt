package com.quaribex.gifts.models

/** A gift of the server's list; also the RTM message that asks the peer for it. */
class Gift(
    var id: Int? = null,
    var name: String? = null,
    var img: String? = null,
    var coins: Int? = null,
    var senderName: String? = null
)
