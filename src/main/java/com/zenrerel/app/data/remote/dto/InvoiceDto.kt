/*
 * Parses invoice JSON with snake_case keys such as order_id and invoice_no into InvoiceDto values.
 * from handles one object, and listOf maps an array in order, returning an empty list for null.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

data class InvoiceDto(
    val id: Int,
    val orderId: Int,
    val invoiceNo: String,
    val amount: Double,
    val title: String?,
    val status: String,
) {
    companion object {
        /**
         * A missing amount becomes 0.0, so a real zero amount cannot be told apart from an absent
         * one.
         */
        fun from(j: JSONObject) = InvoiceDto(
            id = j.optInt("id"),
            orderId = j.optInt("order_id"),
            invoiceNo = j.optString("invoice_no"),
            amount = j.optDouble("amount", 0.0),
            title = j.optBlank("title"),
            status = j.optString("status", ""),
        )

        fun listOf(arr: JSONArray?): List<InvoiceDto> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
