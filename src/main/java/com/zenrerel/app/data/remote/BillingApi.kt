/*
 * Fetches the current subscription, the orders and the invoices, and maps each payload into DTOs
 * for the callback. Orders and invoices go through callArray because they return arrays.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.InvoiceDto
import com.zenrerel.app.data.remote.dto.OrderDto
import com.zenrerel.app.data.remote.dto.SubscriptionDto
import org.json.JSONArray

object BillingApi {

    /**
     * A null payload is accepted and yields a successful null instead of a SubscriptionDto.
     */
    fun mySubscription(cb: (Result<SubscriptionDto?>) -> Unit) =
        ApiClient.call("GET", "billing/my_subscription") { r ->
            cb(r.map { it?.let { j -> SubscriptionDto.from(j) } })
        }

    fun orders(cb: (Result<List<OrderDto>>) -> Unit) =
        ApiClient.callArray("GET", "billing/orders") { r ->
            cb(r.map { OrderDto.listOf(it as JSONArray) })
        }

    fun invoices(cb: (Result<List<InvoiceDto>>) -> Unit) =
        ApiClient.callArray("GET", "billing/invoices") { r ->
            cb(r.map { InvoiceDto.listOf(it as JSONArray) })
        }
}
