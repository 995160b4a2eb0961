package com.quaribex.video.livechat.lite.model.Call

/** What taking a call needs: the coins a call minute costs, and the coins the user has. */
class CallSettings(var coinsPerMinute: Int = 0, var availableCoins: Int = 0)
