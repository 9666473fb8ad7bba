/*
 * Shows a read-only billing screen with a fixed title above a scrolling column, into which three
 * cards are appended: current subscription, orders and invoices. onCreate builds the layout, then
 * starts three independent BillingApi requests. Each callback either renders its card into
 * container or shows a toast. Each card is appended when its own callback runs, so the on-screen
 * order follows callback order rather than call order, and a failed request adds no card at all.
 * Status codes are mapped to Chinese labels, and unknown codes are shown unchanged.
 */
package com.zenrerel.app.ui.profile

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.BillingApi
import com.zenrerel.app.data.remote.dto.InvoiceDto
import com.zenrerel.app.data.remote.dto.OrderDto
import com.zenrerel.app.data.remote.dto.SubscriptionDto
import com.zenrerel.app.ui.widget.UiKit
import java.util.Locale

/** 账单与订阅：当前订阅、订单列表、发票列表（纯查询）。 */
class BillingActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any load call, because every render method appends its card
     * here.
     */
    private lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c: Context = this
        val col = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(UiKit.dp(c, 16), UiKit.dp(c, 16), UiKit.dp(c, 16), UiKit.dp(c, 16)) }
        col.addView(UiKit.text(c, "账单与订阅", 20f, bold = true))
        container = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        // A height of 0 with weight 1 lets the scroll view take all the space left under the
        // title, so only the cards scroll.
        val scroll = ScrollView(c).apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f); addView(container) }
        col.addView(scroll)
        setContentView(col)

        // This must run after container is set and the content view is attached, or the render
        // callbacks would touch an uninitialised container.
        loadSubscription(); loadOrders(); loadInvoices()
    }

    private fun loadSubscription() {
        BillingApi.mySubscription { r ->
            r.onSuccess { renderSubscription(it) }
            r.onFailure { toast(it.message ?: "订阅加载失败") }
        }
    }

    private fun renderSubscription(sub: SubscriptionDto?) {
        val c: Context = this
        val card = UiKit.sectionCard(c, "当前订阅")
        // A successful but null result still adds the card, with a "no active subscription" line.
        if (sub == null) {
            card.addView(UiKit.text(c, "暂无生效订阅", 14f, getColor(R.color.sub)))
        } else {
            card.addView(UiKit.fieldRow(c, "套餐", sub.planName))
            card.addView(UiKit.fieldRow(c, "状态", subStatus(sub.status)))
            // Any cycle other than "yearly", including unknown values, is shown as monthly.
            card.addView(UiKit.fieldRow(c, "周期", if (sub.billingCycle == "yearly") "年付" else "月付"))
            card.addView(UiKit.fieldRow(c, "设备额度", "${sub.deviceQuota} 台"))
            // take(10) keeps the first ten characters, e.g. the YYYY-MM-DD prefix of an ISO
            // timestamp; a null end is passed on as null.
            card.addView(UiKit.fieldRow(c, "到期时间", sub.currentPeriodEnd?.take(10)))
        }
        container.addView(card)
    }

    private fun loadOrders() {
        BillingApi.orders { r ->
            r.onSuccess { renderOrders(it) }
            r.onFailure { toast(it.message ?: "订单加载失败") }
        }
    }

    private fun renderOrders(list: List<OrderDto>) {
        val c: Context = this
        // The count appears in the title, so an empty list shows "(0)" above the placeholder line.
        val card = UiKit.sectionCard(c, "订单（${list.size}）")
        if (list.isEmpty()) card.addView(UiKit.text(c, "暂无订单", 14f, getColor(R.color.sub)))
        for (o in list) {
            val row = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
            row.addView(UiKit.text(c, "${o.planName ?: "套餐"} · ¥${fmtMoney(o.amount)}", 14f, bold = true))
            // listOfNotNull drops a missing order number or paid time; orderStatus never returns
            // null, so an unpaid order with no paidAt shows "number · 待支付".
            val sub = listOfNotNull(o.orderNo, orderStatus(o.status), o.paidAt?.take(10)).joinToString(" · ")
            row.addView(UiKit.text(c, sub, 12f, getColor(R.color.sub)))
            row.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(c, 8) }
            card.addView(row)
        }
        container.addView(card)
    }

    private fun loadInvoices() {
        BillingApi.invoices { r ->
            r.onSuccess { renderInvoices(it) }
            r.onFailure { toast(it.message ?: "发票加载失败") }
        }
    }

    private fun renderInvoices(list: List<InvoiceDto>) {
        val c: Context = this
        val card = UiKit.sectionCard(c, "发票（${list.size}）")
        if (list.isEmpty()) card.addView(UiKit.text(c, "暂无发票", 14f, getColor(R.color.sub)))
        for (v in list) {
            val row = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
            row.addView(UiKit.text(c, "${v.title ?: "发票"} · ¥${fmtMoney(v.amount)}", 14f, bold = true))
            val sub = listOfNotNull(v.invoiceNo, invoiceStatus(v.status)).joinToString(" · ")
            row.addView(UiKit.text(c, sub, 12f, getColor(R.color.sub)))
            row.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(c, 8) }
            card.addView(row)
        }
        container.addView(card)
    }

    /**
     * Always two decimals, e.g. 12.5 becomes "12.50"; the default locale decides the decimal
     * separator.
     */
    private fun fmtMoney(v: Double) = String.format(Locale.getDefault(), "%.2f", v)

    /**
     * Unmapped statuses fall through as the raw code.
     */
    private fun subStatus(s: String) = when (s) {
        "active" -> "生效中"; "trialing" -> "试用中"; "past_due" -> "待续费"; "cancelled" -> "已取消"; else -> s
    }

    private fun orderStatus(s: String) = when (s) {
        "paid" -> "已支付"; "pending" -> "待支付"; "failed" -> "支付失败"; "cancelled" -> "已取消"; else -> s
    }

    private fun invoiceStatus(s: String) = when (s) {
        "issued" -> "已开票"; "unissued" -> "未开票"; else -> s
    }

    /**
     * Shared by all three load failures, each supplying a fallback text when the exception has no
     * message.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
