/*
 * Each field carries both a Jackson 1.x @JsonProperty and a Gson @SerializedName on its backing
 * field. Either library therefore maps the same snake_case keys; "sku_type", for example, maps to
 * skuType. Every field is nullable except subscribed, which defaults to false.
 */
package com.quaribex.video.livechat.lite.model.GoProData

import com.google.gson.annotations.SerializedName
import org.codehaus.jackson.annotate.JsonProperty

/** One plan: a coin pack (sku_type "inapp") or a VIP subscription ("subs"). */
class GoPlanData(
    @field:JsonProperty("id") @field:SerializedName("id") var id: Int? = null,
    @field:JsonProperty("price") @field:SerializedName("price") var price: Float? = null,
    @field:JsonProperty("coins") @field:SerializedName("coins") var coins: Int? = null,
    @field:JsonProperty("vip_text") @field:SerializedName("vip_text") var vipText: String? = null,
    @field:JsonProperty("savings") @field:SerializedName("savings") var savings: Int? = null,
    @field:JsonProperty("sku") @field:SerializedName("sku") var sku: String? = null,
    @field:JsonProperty("sku_type") @field:SerializedName("sku_type") var skuType: String? = null,
    @field:JsonProperty("is_subscribed") @field:SerializedName("is_subscribed") var subscribed: Boolean = false
) {
    /**
     * Returns the same value as the subscribed property, under the bean-style name
     * getIsSubscribed.
     */
    fun getIsSubscribed(): Boolean = subscribed
}
