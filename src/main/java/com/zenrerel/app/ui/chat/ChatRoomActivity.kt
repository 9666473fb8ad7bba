package com.zenrerel.app.ui.chat

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.local.TokenStore
import com.zenrerel.app.data.remote.MessageApi
import com.zenrerel.app.data.remote.dto.MessageDto
import com.zenrerel.app.ui.widget.UiKit
import com.zenrerel.app.ui.widget.UiKit.dp

class ChatRoomActivity : AppCompatActivity() {

    /**
     * The extra keys are the intent contract for opening a conversation. POLL_MS sets the delay
     * between history reloads, so a new message appears within about three seconds.
     */
    companion object {
        const val EXTRA_ID = "conversation_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_TYPE = "type"
        private const val POLL_MS = 3000L
    }

    /**
     * Zero means the intent carried no conversation id, and onCreate closes the screen in that
     * case.
     */
    private var convId = 0
    private var title = "会话"
    private var type = "single"

    private lateinit var container: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText

    /**
     * The handler is bound to the main looper, so pollTask runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each successful history load replaces this list completely, and render draws only from it.
     */
    private var messages: List<MessageDto> = emptyList()

    // Reloads the history periodically while the activity is started.
    private val pollTask = object : Runnable {
        // It reloads first and then reschedules itself. The loop keeps going until onStop removes
        // the pending callback.
        override fun run() { loadHistory(); handler.postDelayed(this, POLL_MS) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        convId = intent.getIntExtra(EXTRA_ID, 0)
        title = intent.getStringExtra(EXTRA_TITLE) ?: "会话"
        type = intent.getStringExtra(EXTRA_TYPE) ?: "single"
        setContentView(buildLayout())
        // The layout is already built here, so the lateinit views exist even when the activity
        // finishes at once.
        if (convId == 0) { Toast.makeText(this, "缺少会话参数", Toast.LENGTH_SHORT).show(); finish() }
    }

    /**
     * The history loads immediately, then polling starts. onStop removes every pending pollTask,
     * so a stopped screen makes no requests, and a restart does not leave duplicate loops.
     */
    override fun onStart() { super.onStart(); loadHistory(); handler.postDelayed(pollTask, POLL_MS) }
    override fun onStop() { super.onStop(); handler.removeCallbacks(pollTask) }

    /**
     * This method assigns container, scroll and input. It must run before any loadHistory or
     * render call touches those fields.
     */
    private fun buildLayout(): View {
        val ctx = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12)) }

        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Button(ctx).apply { text = "返回"; setOnClickListener { finish() } })
            // A weight of 1 with zero width lets the title take all the space left after the back
            // button.
            addView(UiKit.text(ctx, title, 18f, null, true).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); gravity = Gravity.CENTER_VERTICAL })
        })

        container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(ctx).apply { addView(container) }
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            input = EditText(ctx).apply { hint = "输入消息…"; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
            addView(input)
            addView(Button(ctx).apply { text = "发送"; setOnClickListener { sendMessage() } })
        })
        return root
    }

    private fun loadHistory() {
        // Only success is handled. On failure the screen keeps showing the previous messages until
        // the next poll.
        MessageApi.history(convId, 50) { result ->
            result.onSuccess { messages = it; render() }
        }
    }

    private fun sendMessage() {
        val text = input.text.toString().trim()
        // Input that is empty or only whitespace after trimming sends nothing.
        if (text.isEmpty()) return
        MessageApi.send(convId, text, "text") { result ->
            result.onSuccess {
                // The input is cleared only on success, so failed text stays for a retry. The
                // reload then shows the new message without waiting for the next poll.
                input.setText("")
                loadHistory()
            }.onFailure { Toast.makeText(this, it.message ?: "发送失败", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun render() {
        // Every render rebuilds all rows from scratch, so each poll recreates the whole visible
        // history. Whether the reader is at the bottom is read first, so only then does it follow.
        val atEnd = !scroll.canScrollVertically(1)
        container.removeAllViews()
        val me = TokenStore.userId
        messages.forEach { m ->
            if (m.msgType == "system" || m.msgType == "device") addSystemBubble(m) else addChatBubble(m, me)
        }
        // The scroll is posted so it runs after the new rows are laid out. Otherwise it would use
        // the old content height. A reader scrolled up to older messages keeps the place.
        if (atEnd) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun addChatBubble(m: MessageDto, me: Int) {
        // Ownership is decided by comparing senderId with the user id stored in TokenStore.
        val isMine = m.senderId == me
        val ctx = this
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = if (isMine) Gravity.END else Gravity.START
            setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
        }
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val bubble = TextView(ctx).apply {
            text = displayContent(m)
            textSize = 15f
            setTextColor(if (isMine) Color.WHITE else Color.BLACK)
            setBackgroundColor(getColor(if (isMine) R.color.bubble_mine else R.color.bubble_other))
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            maxWidth = dp(ctx, 260)
        }
        col.addView(bubble)
        // A sender name appears only on other people's messages in group conversations. Index 0
        // places it above the bubble.
        if (!isMine && type == "group" && !m.senderName.isNullOrBlank()) {
            col.addView(TextView(ctx).apply { text = m.senderName; textSize = 11f; setTextColor(getColor(R.color.sub)) }, 0)
        }
        row.addView(col)
        container.addView(row)
    }

    private fun addSystemBubble(m: MessageDto) {
        val ctx = this
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(0, dp(ctx, 6), 0, dp(ctx, 6)) }
        val label = if (m.msgType == "device") "[设备消息]" else "[系统消息]"
        row.addView(UiKit.text(ctx, "$label ${displayContent(m)}", 12f, getColor(R.color.offline)))
        container.addView(row)
    }

    /**
     * Image and file messages get a prefix, and a null content becomes an empty string.
     */
    private fun displayContent(m: MessageDto): String = when (m.msgType) {
        "image" -> "[图片] ${m.content ?: ""}"
        "file" -> "[文件] ${m.content ?: ""}"
        else -> m.content ?: ""
    }
}
