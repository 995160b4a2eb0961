package com.quaribex.common.models

/** The common {status, message} answer of the server. */
class StatusMessageModel(var status: Int = 0, var message: String? = null)
