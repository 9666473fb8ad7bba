/*
 * Builds a single screen that shows one of two bundled text documents, terms of service or privacy
 * policy, chosen by a pair of tabs. The launching intent's tab extra picks the first document.
 * onCreate then builds the view tree and calls render. Each tab click sets current and calls
 * render again. render restyles both tabs and rebuilds the scrolling body from the chosen Doc,
 * using the add helpers in a fixed order: title, meta line, then each heading followed by its
 * paragraphs, then a footer.
 */
package com.zenrerel.app.ui.agreement

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zenrerel.app.R
import com.zenrerel.app.ui.widget.UiKit

/**
 * 服务条款 / 隐私政策 —— 一个页面，两个 Tab 切换。
 */
class AgreementActivity : AppCompatActivity() {

    private lateinit var body: LinearLayout   // 正文容器
    private lateinit var tabTerms: TextView
    private lateinit var tabPrivacy: TextView
    /**
     * Holds only "terms" or "privacy". Both onCreate and the tab listeners map every other input
     * to "terms".
     */
    private var current = "terms"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or any value other than "privacy", opens the terms tab.
        current = if (intent.getStringExtra(EXTRA_TAB) == "privacy") "privacy" else "terms"

        val ctx: Context = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(getColor(R.color.page_bg))
        }

        root.addView(UiKit.appBar(ctx, "协议", true) { finish() })

        // Tab 栏
        val tabs = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(UiKit.dp(ctx, 16), 0, UiKit.dp(ctx, 16), 0)
        }
        tabTerms = makeTab("服务条款")
        tabPrivacy = makeTab("隐私政策")
        tabs.addView(tabTerms)
        tabs.addView(tabPrivacy)
        root.addView(tabs)

        // 可滚动正文
        val scroll = ScrollView(ctx).apply {
            // Width is match_parent, height is 0 with weight 1. The scroll view therefore takes
            // whatever height is left below the app bar and the tab row.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        }
        body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(ctx, 16), UiKit.dp(ctx, 12), UiKit.dp(ctx, 16), UiKit.dp(ctx, 24))
        }
        scroll.addView(body)
        root.addView(scroll)

        setContentView(root)
        // Must run after tabTerms, tabPrivacy and body are assigned, because render reads these
        // lateinit fields.
        render()
    }

    private fun makeTab(label: String): TextView {
        val ctx: Context = this
        return TextView(ctx).apply {
            text = label; textSize = 15f; gravity = Gravity.CENTER
            setPadding(UiKit.dp(ctx, 18), UiKit.dp(ctx, 12), UiKit.dp(ctx, 18), UiKit.dp(ctx, 12))
            setOnClickListener {
                // The tab is identified by comparing its label with the privacy label literal. If
                // the label passed to makeTab changes, clicking that tab would silently select
                // terms.
                current = if (label == "隐私政策") "privacy" else "terms"
                render()
            }
        }
    }

    private fun render() {
        val privacyOn = current == "privacy"
        styleTab(tabTerms, !privacyOn)
        styleTab(tabPrivacy, privacyOn)

        // Clearing first makes a tab switch replace the content rather than append a second
        // document below the first.
        body.removeAllViews()
        // Both Doc instances are instance-property initializers, so they already exist by the time
        // onCreate calls render.
        val doc = if (current == "privacy") privacy else terms
        addH1(doc.title)
        addMeta(doc.meta)
        // Sections are rendered in list order. Each Pair is a heading and its paragraphs, and an
        // empty paragraph list yields a heading alone.
        for ((h, paras) in doc.sections) {
            addH2(h)
            for (p in paras) addPara(p)
        }
        addFoot("阿米博特（ZENREREL）· ArmiCloud")
    }

    private fun styleTab(tv: TextView, on: Boolean) {
        // Exactly one tab is "on" per render, because both calls derive from the same privacyOn
        // flag.
        tv.setTextColor(getColor(if (on) R.color.white else R.color.sub))
        tv.setTypeface(tv.typeface, if (on) Typeface.BOLD else Typeface.NORMAL)
        tv.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = UiKit.dp(this@AgreementActivity, 10).toFloat()
            setColor(getColor(if (on) R.color.primary else R.color.chip))
        }
        // Width 0 with weight 1 splits the row equally between the two tabs. These params are
        // reassigned on every render. Each tab, including the last, gets an 8dp right margin.
        tv.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).also {
            it.rightMargin = UiKit.dp(this@AgreementActivity, 8)
        }
    }

    private fun addH1(t: String) {
        val ctx: Context = this
        body.addView(TextView(ctx).apply {
            text = t; textSize = 19f; bold(); setTextColor(getColor(R.color.txt))
            setPadding(0, UiKit.dp(ctx, 8), 0, UiKit.dp(ctx, 4))
        })
    }
    private fun addMeta(t: String) {
        val ctx: Context = this
        body.addView(TextView(ctx).apply {
            text = t; textSize = 12f; setTextColor(getColor(R.color.offline))
            setPadding(0, 0, 0, UiKit.dp(ctx, 12))
        })
    }
    private fun addH2(t: String) {
        val ctx: Context = this
        body.addView(TextView(ctx).apply {
            text = t; textSize = 15f; bold(); setTextColor(getColor(R.color.txt))
            setPadding(0, UiKit.dp(ctx, 12), 0, UiKit.dp(ctx, 4))
        })
    }
    private fun addPara(t: String) {
        val ctx: Context = this
        body.addView(TextView(ctx).apply {
            text = t; textSize = 13f; setTextColor(getColor(R.color.sub))
            // Adds 3dp of extra spacing between lines while keeping the normal line-height
            // multiplier of 1.
            setLineSpacing(UiKit.dp(ctx, 3).toFloat(), 1f)
            setPadding(0, UiKit.dp(ctx, 2), 0, UiKit.dp(ctx, 6))
        })
    }
    private fun addFoot(t: String) {
        val ctx: Context = this
        body.addView(TextView(ctx).apply {
            text = t; textSize = 11f; gravity = Gravity.CENTER
            setTextColor(getColor(R.color.offline))
            setPadding(0, UiKit.dp(ctx, 24), 0, 0)
        })
    }

    /**
     * Keeps the view's current typeface family and only requests the bold style.
     */
    private fun TextView.bold() { setTypeface(typeface, Typeface.BOLD) }

    // ───────── 文案 ─────────
    private data class Doc(val title: String, val meta: String, val sections: List<Pair<String, List<String>>>)

    /**
     * Intent extra key read in onCreate. Passing "privacy" opens the privacy tab; anything else
     * opens terms.
     */
    companion object { const val EXTRA_TAB = "tab" }

    /**
     * Each section maps to exactly one paragraph, so render emits one heading and one paragraph
     * per section.
     */
    private val terms = Doc(
        "阿米博特设备控制 服务条款",
        "更新日期：2026 年 12 月 8 日　生效日期：2026 年 12 月 8 日",
        listOf(
            "一、服务内容" to listOf("本应用为阿米博特（ZENREREL）系列智能设备（含履带车、机械臂、摄像与传感器模块）提供设备绑定、远程控制、状态监测、固件升级与消息通知服务。服务由阿联酋 Zenrerel FZE 与国内关联主体共同提供。"),
            "二、账号与身份" to listOf("你可使用账号密码登录。账号仅限本人使用，不得出租、转让、共享给他人用于控制不属于自己的设备。因账号保管不当造成的设备误操作与损失，由账号持有人承担。"),
            "三、设备控制的风险提示" to listOf("远程控制存在网络延迟、断线、设备离线等客观限制。请在确保人身与财产安全的环境下操作，禁止在人员密集、易燃易爆、高空坠落等危险场景使用本服务操控设备。设备动作类指令（行驶、转向、机械臂动作）发出后可能立即执行，请在操作前确认周围环境安全。"),
            "四、使用规范" to listOf("你不得利用本服务从事违法违规活动，不得对设备进行危害公共安全的改装，不得对平台进行反向工程、压力测试、批量注册或干扰其他用户正常使用。"),
            "五、内容与数据" to listOf("你在使用过程中产生的设备数据、遥测记录、指令记录归你与设备所有者共同所有，平台仅在提供服务所必需的范围内存储与处理，详见《隐私政策》。"),
            "六、免责与责任限制" to listOf("因不可抗力、网络运营商故障、设备硬件故障导致的服务中断，平台不承担赔偿责任，但会尽力恢复。因用户违反本条款或操作不当造成的损失，由用户自行承担。"),
            "七、条款变更与联系" to listOf("条款更新后会在本页面公示，重大变更会在应用内提示。如对条款有异议，可停止使用并通过 support@devicecloud.example 与我们联系。")
        )
    )

    /**
     * The first section carries four numbered paragraphs, and each is rendered as its own addPara
     * view under the same heading.
     */
    private val privacy = Doc(
        "阿米博特设备控制 隐私政策",
        "更新日期：2026 年 12 月 8 日　生效日期：2026 年 12 月 8 日",
        listOf(
            "一、我们收集哪些信息" to listOf(
                "1. 账号信息：你主动填写的账号名、昵称、公司/组织、国家地区，用于登录校验与设备归属识别。本应用不收集手机号、通讯录等联系方式。",
                "2. 设备信息：设备编号、型号、固件版本、在线状态、网络信号强度、IP 地址。用于设备绑定、连接与故障排查。",
                "3. 操作记录：控制指令、指令回执、遥测数据、告警记录。用于指令下发、状态回显与问题追溯。",
                "4. 日志信息：登录时间、页面访问、异常日志。用于安全审计与服务稳定性分析。"
            ),
            "二、我们如何使用信息" to listOf("仅用于：完成设备绑定与控制、展示设备状态、发送你订阅的设备告警、账号安全校验、客服处理与故障排查。我们不会将你的信息用于广告推送或与上述目的无关的用途。"),
            "三、信息存储与保护" to listOf("数据存储于国内与国际双站点服务器，传输采用 HTTPS/WSS 加密，账号口令加密存储。设备控制指令仅在服务端中转，不做长期留存（指令回执按排查需要保留有限时间）。"),
            "四、信息共享" to listOf("除以下情形外，我们不会向第三方共享你的信息：①你主动将设备共享给其他用户时，向对方展示你的昵称与头像；②法律法规要求或司法机关依法调取；③为完成登录所必需的凭证交互。"),
            "五、你的权利" to listOf("你可以随时查看、修改个人资料，解绑设备，注销账号。注销后我们会在 30 日内删除或匿名化你的账号信息，法律法规另有要求的除外。"),
            "六、未成年人保护" to listOf("本服务面向具备完全民事行为能力的设备使用者。未满 14 周岁的未成年人不应在无监护人陪同下使用设备控制功能。"),
            "七、联系我们" to listOf("隐私相关咨询、信息查询与删除请求，可发送邮件至 support@devicecloud.example，我们将在 15 个工作日内答复。")
        )
    )
}
