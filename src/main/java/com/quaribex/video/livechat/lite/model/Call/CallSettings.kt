package com.quaribex.video.livechat.lite.model.Call

/** What taking a call needs: the fewest coins a video call may start with, and the coins the user has. */
class CallSettings(var requiredCoins: Int = 0, var availableCoins: Int = 0)
