/*
 * Stateless helpers that build the app's views in code: text, cards, buttons, bars, avatars and
 * list rows. Every size passes through dp, and every rounded background goes through round.
 * Several factories set LinearLayout layout params, so their results are meant for LinearLayout
 * parents. Tab switching and timestamp formatting also live here.
 */
package com.zenrerel.app.ui.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrerel.app.R
import com.zenrerel.app.ui.chat.ChatListActivity
import com.zenrerel.app.ui.devices.DeviceListActivity
import com.zenrerel.app.ui.profile.ProfileActivity

/** 各页面共用的视图小工具：卡片、文本、按钮、顶栏、底栏、头像等。 */
object UiKit {

    /**
     * Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, plus 0.5 gives 32.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * A filled rounded rectangle; the 1 dp border is added only when a stroke color is given.
     */
    private fun round(ctx: Context, color: Int, radiusDp: Int, strokeColor: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(ctx, radiusDp).toFloat()
        strokeColor?.let { setStroke(dp(ctx, 1), it) }
    }

    /**
     * A null color uses R.color.txt; a null maxLines keeps the TextView default. The size is in
     * sp.
     */
    fun text(ctx: Context, s: String, size: Float, color: Int? = null, bold: Boolean = false, maxLines: Int? = null) =
        TextView(ctx).apply {
            text = s; textSize = size
            setTextColor(color ?: ctx.getColor(R.color.txt))
            if (bold) typeface = Typeface.DEFAULT_BOLD
            maxLines?.let { this.maxLines = it }
        }

    /**
     * A bordered card with 10 dp corners and an 8 dp bottom margin, which spaces cards stacked in
     * a list.
     */
    fun card(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12))
        background = round(ctx, ctx.getColor(R.color.card), 10, ctx.getColor(R.color.card_line))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(ctx, 8) }
    }

    /**
     * No border and 14 dp corners; the margin is on the top and sides but not the bottom.
     */
    fun roundedCard(ctx: Context, padDp: Int = 14, marginDp: Int = 8) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, padDp), dp(ctx, padDp), dp(ctx, padDp), dp(ctx, padDp))
        background = round(ctx, ctx.getColor(R.color.card), 14)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            setMargins(dp(ctx, marginDp), dp(ctx, marginDp), dp(ctx, marginDp), 0)
        }
    }

    /**
     * The title row is added only when the title is not null or blank.
     */
    fun sectionCard(ctx: Context, title: String?) = roundedCard(ctx).apply {
        if (!title.isNullOrBlank()) addView(text(ctx, title, 15f, bold = true).apply { setPadding(0, 0, 0, dp(ctx, 8)) })
    }

    /** 分段选择条；点击即高亮并回调下标。 */
    fun segRow(ctx: Context, labels: List<String>, idx: Int, onPick: (Int) -> Unit): LinearLayout {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            background = round(ctx, ctx.getColor(R.color.chip), 8)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 6) }
        }
        // Repaints every child, and casts each one to TextView, so the row must hold only the
        // label views added below.
        fun paint(sel: Int) {
            for (i in 0 until row.childCount) {
                val tv = row.getChildAt(i) as TextView
                tv.background = if (i == sel) round(ctx, ctx.getColor(R.color.primary), 8) else null
                tv.setTextColor(ctx.getColor(if (i == sel) R.color.white else R.color.chip_txt))
            }
        }
        labels.forEachIndexed { i, l ->
            row.addView(TextView(ctx).apply {
                text = l; textSize = 13f; gravity = Gravity.CENTER
                setPadding(0, dp(ctx, 7), 0, dp(ctx, 7))
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                // The row repaints itself before calling back, so callers need not move the
                // highlight.
                setOnClickListener { paint(i); onPick(i) }
            })
        }
        // An idx outside the labels' range leaves nothing highlighted.
        paint(idx)
        return row
    }

    /** 遥测键值行。 */
    fun telRow(ctx: Context, k: String, v: String) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(ctx, 3), 0, dp(ctx, 3))
        // The key takes all spare width, which pushes the value to the right edge.
        addView(text(ctx, k, 13f, ctx.getColor(R.color.sub)).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
        addView(text(ctx, v, 13f, bold = true))
    }

    fun pill(ctx: Context, on: Boolean, text: String) = TextView(ctx).apply {
        this.text = text; textSize = 11f
        setPadding(dp(ctx, 8), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2))
        setTextColor(ctx.getColor(R.color.white))
        // on picks the online color, otherwise the offline one.
        background = round(ctx, ctx.getColor(if (on) R.color.online else R.color.offline), 10)
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(ctx, 6) }
    }

    fun emptyState(ctx: Context, drawableRes: Int, title: String, sub: String) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, dp(ctx, 40), 0, dp(ctx, 40))
        addView(ImageView(ctx).apply { setImageResource(drawableRes); layoutParams = LinearLayout.LayoutParams(dp(ctx, 72), dp(ctx, 72)) })
        addView(text(ctx, title, 15f, bold = true).apply { gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, 0) })
        addView(text(ctx, sub, 13f, ctx.getColor(R.color.sub)).apply { gravity = Gravity.CENTER })
    }

    fun noticeOff(ctx: Context, msg: String) = text(ctx, msg, 13f, ctx.getColor(R.color.err)).apply {
        setPadding(dp(ctx, 10), dp(ctx, 8), dp(ctx, 10), dp(ctx, 8))
        background = round(ctx, ctx.getColor(R.color.danger_bg), 8)
    }

    /**
     * A null value shows as "—".
     */
    fun fieldRow(ctx: Context, label: String, value: String?) = telRow(ctx, label, value ?: "—")

    /**
     * isAllCaps off keeps the label as written. Primary buttons are filled with the primary color;
     * others use the card color with primary text. Both get a primary border.
     */
    fun actionButton(ctx: Context, text: String, primary: Boolean = true, onClick: () -> Unit) = Button(ctx).apply {
        this.text = text; isAllCaps = false
        setTextColor(ctx.getColor(if (primary) R.color.white else R.color.primary))
        background = round(ctx, ctx.getColor(if (primary) R.color.primary else R.color.card), 10, ctx.getColor(R.color.primary))
        setOnClickListener { onClick() }
    }

    /** 顶栏：标题，可选返回与搜索/添加入口。 */
    fun appBar(ctx: Context, title: String, showBack: Boolean = false, showSearchAdd: Boolean = false, onBack: (() -> Unit)? = null) =
        LinearLayout(ctx).apply {
            // The back arrow appears only with showBack; tapping it runs onBack if one was given.
            // The title takes weight 1 and fills the rest of the bar.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
            setBackgroundColor(ctx.getColor(R.color.card))
            if (showBack) addView(text(ctx, "‹", 22f).apply {
                setPadding(0, 0, dp(ctx, 12), 0); setOnClickListener { onBack?.invoke() }
            })
            addView(text(ctx, title, 17f, bold = true).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
            if (showSearchAdd) addView(text(ctx, "＋", 20f, ctx.getColor(R.color.primary)))
        }

    /** 圆形头像：先显示名字首字，图片由 AvatarLoader 异步填上。 */
    fun avatar(ctx: Context, name: String, sizeDp: Int, url: String?): View {
        val px = dp(ctx, sizeDp)
        return FrameLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(px, px)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(ctx.getColor(R.color.ico_blue)) }
            // Shows the first character of the name, or "?" for an empty name; the text size
            // scales with the avatar, so 40 dp gives 16.
            addView(text(ctx, name.take(1).ifEmpty { "?" }, sizeDp / 2.5f, ctx.getColor(R.color.white), bold = true).apply {
                gravity = Gravity.CENTER; layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            })
            val iv = ImageView(ctx).apply { layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT); clipToOutline = true }
            addView(iv)
            // The image view sits on top of the letter; for a null or blank URL nothing is loaded
            // and the letter stays visible. The pixel size is passed on as the target size.
            if (!url.isNullOrBlank()) AvatarLoader.load(ctx, iv, url, px)
        }
    }

    enum class Ico(val color: Int) {
        /**
         * The hex literals exceed Int's range as unsigned values, so they are Longs and toInt
         * keeps the same 32-bit ARGB bits.
         */
        GREEN(0xFF34C759.toInt()), BLUE(0xFF3B82F6.toInt()), ORANGE(0xFFF59E0B.toInt()),
        PURPLE(0xFF8B5CF6.toInt()), GRAY(0xFF8E8E93.toInt()), TEAL(0xFF14B8A6.toInt())
    }

    /**
     * badge 0 hides the badge; a null value shows no value text.
     */
    data class RowEntry(
        val ico: Ico, val glyph: String, val title: String, val value: String? = null,
        val badge: Int = 0, val onClick: () -> Unit,
    )

    /** 分组列表：图标、标题、可选值与角标，点击整行。 */
    fun groupList(ctx: Context, rows: List<RowEntry>) = roundedCard(ctx, 4).apply {
        rows.forEach { r ->
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10))
                addView(text(ctx, r.glyph, 13f, ctx.getColor(R.color.white), bold = true).apply {
                    gravity = Gravity.CENTER; background = round(ctx, r.ico.color, 7)
                    layoutParams = LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)).apply { marginEnd = dp(ctx, 12) }
                })
                addView(text(ctx, r.title, 15f).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
                r.value?.let { addView(text(ctx, it, 13f, ctx.getColor(R.color.sub))) }
                // Counts above 99 are capped in the text: 150 shows "99+", 7 shows "7".
                if (r.badge > 0) addView(text(ctx, if (r.badge > 99) "99+" else "${r.badge}", 11f, ctx.getColor(R.color.white)).apply {
                    setPadding(dp(ctx, 6), 0, dp(ctx, 6), 0); background = round(ctx, ctx.getColor(R.color.err), 9)
                })
                addView(text(ctx, " ›", 16f, ctx.getColor(R.color.sub)))
                setOnClickListener { r.onClick() }
            })
        }
    }

    /**
     * Declaration order is the order the tabs appear in the bottom bar.
     */
    enum class AppTab(val label: String) { DEVICES("设备"), CHATS("消息"), PROFILE("我的") }

    fun bottomBar(ctx: Context, current: AppTab, onPick: (AppTab) -> Unit) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(ctx.getColor(R.color.card))
        AppTab.values().forEach { t ->
            addView(text(ctx, t.label, 13f, ctx.getColor(if (t == current) R.color.primary else R.color.sub), bold = t == current).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, dp(ctx, 12))
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                // Tapping the current tab does nothing.
                setOnClickListener { if (t != current) onPick(t) }
            })
        }
    }

    /** 切换底部标签页：设备大厅、消息列表、个人页。 */
    fun gotoTab(activity: Activity, tab: AppTab) {
        val cls = when (tab) {
            AppTab.DEVICES -> DeviceListActivity::class.java
            AppTab.CHATS -> ChatListActivity::class.java
            AppTab.PROFILE -> ProfileActivity::class.java
        }
        // REORDER_TO_FRONT brings an existing instance of the tab forward instead of stacking a
        // new one, and the zero transition removes the animation so switching behaves like tabs.
        activity.startActivity(Intent(activity, cls).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        activity.overridePendingTransition(0, 0)
    }

    /** "2024-05-01T12:34:56" → "05-01 12:34"；空值给 ""。 */
    fun fmtTime(s: String?): String {
        if (s.isNullOrBlank()) return ""
        val t = s.replace('T', ' ')
        // Keeps characters 5 to 15, the month through the minute; a string shorter than 16
        // characters, such as "2024-05-01", comes back unchanged apart from T becoming a space.
        return if (t.length >= 16) t.substring(5, 16) else t
    }
}
