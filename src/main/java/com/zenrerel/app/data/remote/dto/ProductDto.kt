/*
 * Turns a product dictionary entry, or a JSON array of entries, into ProductDto values; listOf
 * runs from on each element in array order.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONArray
import org.json.JSONObject

/** 智能硬件产品字典 DTO。 */
data class ProductDto(
    val id: Int,
    val productKey: String?,
    val name: String,
    val category: String?,
    val bizClass: String?,
    val chip: String?,
    val board: String?,
    val projectCode: String?,
    val icon: String?,
    val sort: Int,
    val description: String?,
    val panelType: String?,
    val topicScheme: String?,
    val cmdProtocol: String?,
) {
    companion object {
        /**
         * optString gives an empty string for a missing key, not null, so these nullable fields
         * end up "" rather than null; a missing id or sort becomes 0.
         */
        fun from(j: JSONObject): ProductDto = ProductDto(
            id = j.optInt("id"),
            productKey = j.optString("product_key"),
            name = j.optString("name"),
            category = j.optString("category"),
            bizClass = j.optString("biz_class"),
            chip = j.optString("chip"),
            board = j.optString("board"),
            projectCode = j.optString("project_code"),
            icon = j.optString("icon"),
            sort = j.optInt("sort", 0),
            description = j.optString("description"),
            panelType = j.optString("panel_type"),
            topicScheme = j.optString("topic_scheme"),
            cmdProtocol = j.optString("cmd_protocol"),
        )

        fun listOf(arr: JSONArray?): List<ProductDto> {
            if (arr == null) return emptyList()
            // A null array yields an empty list, and an element that is not a JSON object makes
            // getJSONObject throw instead of being skipped.
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
