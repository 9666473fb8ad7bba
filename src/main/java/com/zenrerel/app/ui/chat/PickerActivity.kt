package com.zenrerel.app.ui.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.AuthApi
import com.zenrerel.app.data.remote.dto.SearchUserDto
import com.zenrerel.app.ui.widget.UiKit

/**
 * 选人界面 — 用于两种场景:
 *
 * 1. `MODE_SINGLE` — 发起 1v1，点某个人直接返回他的 id
 * 2. `MODE_GROUP`  — 发起群聊，可多选，点“完成”后返回 id 列表
 *
 * 返回值（setResult + Intent.putIntegerArrayListExtra）:
 *   - MODE_SINGLE: EXTRA_IDS → IntegerArrayList 单值
 *   - MODE_GROUP : EXTRA_IDS → IntegerArrayList 多值
 */
class PickerActivity : AppCompatActivity() {

    /**
     * Keys and values of the intent contract: callers set EXTRA_MODE to MODE_SINGLE or MODE_GROUP,
     * and EXTRA_IDS carries the picked ids back with RESULT_OK.
     */
    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_IDS  = "user_ids"
        const val MODE_SINGLE = "single"
        const val MODE_GROUP  = "group"
    }

    private lateinit var query: EditText
    private lateinit var container: LinearLayout
    private lateinit var status: TextView
    /**
     * Created only in group mode, so it stays null for single-mode pickers and refreshDoneLabel
     * then does nothing.
     */
    private var doneBtn: Button? = null

    /**
     * Replaced wholesale by each successful search; a failed search leaves the previous list on
     * screen.
     */
    private val results = mutableListOf<SearchUserDto>()
    /**
     * Not cleared between searches, so ids ticked in an earlier search stay selected and are
     * returned even when they are no longer shown.
     */
    private val checked = mutableSetOf<Int>()
    private var mode: String = MODE_SINGLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing mode extra falls back to single-pick behaviour.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_SINGLE

        val pad = UiKit.dp(this, 16)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        root.addView(UiKit.text(this, if (mode == MODE_GROUP) "选择群成员" else "选择联系人", 20f,
            bold = true))

        // ── 搜索栏 ──────────────────────────────────────────────
        val searchRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        query = EditText(this).apply {
            hint = "输入用户名 / 姓名关键字"
            // Width 0 with weight 1 lets the text field take all row width left over beside the
            // search button.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val searchBtn = Button(this).apply {
            text = "搜索"
            setOnClickListener { doSearch() }
        }
        searchRow.addView(query)
        searchRow.addView(searchBtn)
        root.addView(searchRow)

        if (mode == MODE_GROUP) {
            val btn = Button(this).apply {
                text = "完成（已选 0）"
                setOnClickListener { finishWithSelection() }
            }
            doneBtn = btn
            root.addView(btn)
        }

        status = UiKit.text(this, "输入关键字搜索用户", 13f, getColor(R.color.sub))
        root.addView(status)

        container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(container) })

        setContentView(root)
    }

    private fun doSearch() {
        val key = query.text.toString().trim()
        // A blank or whitespace-only keyword shows a toast and sends no request.
        if (key.isEmpty()) { Toast.makeText(this, "请输入关键字", Toast.LENGTH_SHORT).show(); return }
        status.text = "搜索中…"
        // On success the list is swapped, rows are rebuilt and the status shows the count, e.g.
        // "找到 3 个用户"; on failure only the status text changes.
        AuthApi.search(key) { result ->
            result.onSuccess { list ->
                results.clear()
                results.addAll(list)
                render()
                status.text = "找到 ${list.size} 个用户"
            }.onFailure { status.text = it.message ?: "搜索失败" }
        }
    }

    private fun render() {
        // Rebuilds every row from results on each call, so rows always match the latest search.
        container.removeAllViews()
        if (results.isEmpty()) {
            container.addView(UiKit.emptyState(this,
                R.drawable.face_think, "没有匹配的用户", "换个关键词再试试"))
            return
        }
        results.forEach { u ->
            val row = UiKit.card(this)
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                if (mode == MODE_GROUP) {
                    val cb = CheckBox(this@PickerActivity).apply {
                        // The checked state is set before the listener is attached, so restoring a
                        // remembered tick does not fire the toggle logic.
                        isChecked = u.id in checked
                        setOnCheckedChangeListener { _, on ->
                            if (on) checked += u.id else checked -= u.id
                            refreshDoneLabel()
                        }
                    }
                    addView(cb)
                }
                addView(UiKit.avatar(this@PickerActivity,
                    u.realName?.takeIf { it.isNotBlank() } ?: u.username, 44, u.avatar))
                addView(LinearLayout(this@PickerActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(UiKit.text(this@PickerActivity,
                        u.realName?.takeIf { it.isNotBlank() } ?: u.username,
                        16f, bold = true))
                    // Null or blank company and country are dropped, e.g. username "li", no
                    // company, country "CN" gives "@li · CN".
                    val sub = listOfNotNull(
                        "@${u.username}",
                        u.company?.takeIf { it.isNotBlank() },
                        u.country?.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                    addView(UiKit.text(this@PickerActivity, sub, 12f, getColor(R.color.sub)))
                })
            })
            // In single mode a tap on the whole card returns a one-element list such as [42] and
            // closes the picker.
            if (mode == MODE_SINGLE) {
                row.setOnClickListener {
                    setResult(Activity.RESULT_OK, Intent().putIntegerArrayListExtra(EXTRA_IDS,
                        arrayListOf(u.id)))
                    finish()
                }
            }
            container.addView(row)
        }
    }

    private fun refreshDoneLabel() {
        // The count covers every checked id, including ones from earlier searches.
        doneBtn?.text = "完成（已选 ${checked.size}）"
    }

    private fun finishWithSelection() {
        // An empty selection keeps the picker open rather than returning an empty list.
        if (checked.isEmpty()) {
            Toast.makeText(this, "请至少选择一位成员", Toast.LENGTH_SHORT).show(); return
        }
        setResult(Activity.RESULT_OK, Intent().putIntegerArrayListExtra(EXTRA_IDS,
            ArrayList(checked)))
        finish()
    }
}
