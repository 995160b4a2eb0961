package com.quaribex.video.livechat.lite.model.GoProData

class GoProBean(var status: Int = 0)
