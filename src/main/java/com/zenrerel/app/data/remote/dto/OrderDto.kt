/*
 * Builds an OrderDto from one order JSON object, or a list from a JSON array of them; a null array
 * gives an empty list.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class OrderDto(
    val id: Int,
    val orderNo: String,
    val planId: Int,
    val planName: String?,
    val amount: Double,
    val status: String,
    val paidAt: String?
) {
    companion object {
        fun from(j: JSONObject): OrderDto = OrderDto(
            id = j.optInt("id"),
            orderNo = j.optString("order_no"),
            planId = j.optInt("plan_id"),
            planName = j.optBlank("plan_name"),
            amount = j.optDouble("amount", 0.0),
            status = j.optString("status", ""),
            paidAt = j.optBlank("paid_at")
        )
        fun listOf(arr: JSONArray?): List<OrderDto> =
            if (arr == null) emptyList() else List(arr.length()) { from(arr.getJSONObject(it)) }
    }
}
