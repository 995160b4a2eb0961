package com.quaribex.video.livechat.lite.model.GoProData

import com.google.gson.annotations.SerializedName
import org.codehaus.jackson.annotate.JsonProperty

/** A group of plans ("Coins" or "Vip") and the features it brings. */
class GoProPlan(
    @field:JsonProperty("name") @field:SerializedName("name") var name: String? = null,
    @field:JsonProperty("plan") @field:SerializedName("plan") var plan: List<GoPlanData>? = null,
    @field:JsonProperty("feature") @field:SerializedName("feature") var feature: List<String>? = null
)
