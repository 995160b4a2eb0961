package com.quaribex.video.livechat.lite.model.Call

/** The answer of a refused call invitation, as JSON in the invitation's response. */
class RefuseMessage(var refused: Boolean = false, var message: String? = null)
