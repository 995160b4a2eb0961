package com.quaribex.video.livechat.lite.model.GoProData

import com.google.gson.annotations.SerializedName
import org.codehaus.jackson.annotate.JsonProperty

/** The plan list: data[0] the "Coins" group, data[1] the "Vip" group; currency is the price prefix. */
class GoProBean(
    var status: Int = 0,
    @field:JsonProperty("currency") @field:SerializedName("currency") var currency: String? = null,
    @field:JsonProperty("data") @field:SerializedName("data") var data: List<GoProPlan>? = null
)
