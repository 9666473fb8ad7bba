/*
 * Converts a subscription JSON object into SubscriptionDto, reading optional text fields through
 * optBlank and using zero or empty defaults for the rest.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

/**
 * 套餐订阅对象。
 *
 * @param planName 套餐名称（兼容 `name` 字段）
 * @param deviceQuota 设备配额上限
 * @param currentPeriodEnd 当前计费周期结束时间
 */
data class SubscriptionDto(
    val id: Int,
    val planId: Int,
    val planName: String?,
    val status: String,
    val billingCycle: String?,
    val deviceQuota: Int,
    val startAt: String?,
    val currentPeriodEnd: String?,
    val features: String?
) {
    companion object {
        /**
         * planName tries plan_name first and uses name only when that call yields null; a missing
         * device_quota gives 0 and a missing status gives an empty string.
         */
        fun from(j: JSONObject): SubscriptionDto = SubscriptionDto(
            id = j.optInt("id"),
            planId = j.optInt("plan_id"),
            planName = j.optBlank("plan_name") ?: j.optBlank("name"),
            status = j.optString("status", ""),
            billingCycle = j.optBlank("billing_cycle"),
            deviceQuota = j.optInt("device_quota", 0),
            startAt = j.optBlank("start_at"),
            currentPeriodEnd = j.optBlank("current_period_end"),
            features = j.optBlank("features")
        )
    }
}
