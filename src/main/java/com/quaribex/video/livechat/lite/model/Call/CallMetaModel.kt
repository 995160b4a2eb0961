package com.quaribex.video.livechat.lite.model.Call

/** What a call invitation carries (extra CALL_META_DATA, as JSON): both sides' names and pictures. */
class CallMetaModel(
    var callerName: String = "", var callerImage: String? = null, var calleeName: String = "",
    var calleeImage: String? = null, var hostCometId: String = "", var videoCallId: String = ""
)
