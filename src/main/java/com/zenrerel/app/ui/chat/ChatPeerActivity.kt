/*
 * Runs a one-to-one chat screen with a single peer. It shows the conversation as bubbles and sends
 * text, emoji, images, voice clips and drive-together invites through ChatApi. While the screen is
 * started, a main-looper handler polls the history every three seconds, merges each result into
 * msgs by id, and renderMsgs rebuilds every bubble from that list. Images and voice clips first go
 * through ChatMedia.upload, and the returned URL is then sent as a message; the uploading flag
 * blocks text sends and new recordings until the upload callback clears it. Voice recording is
 * driven by press, drag and release on one button, with a one-second tick that ends it at sixty
 * seconds.
 */
package com.zenrerel.app.ui.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.zenrerel.app.R
import com.zenrerel.app.data.remote.AuthApi
import com.zenrerel.app.data.remote.ChatApi
import com.zenrerel.app.data.remote.MeetingApi
import com.zenrerel.app.data.remote.dto.ChatMsgDto
import com.zenrerel.app.ui.meet.MeetListActivity
import com.zenrerel.app.ui.widget.ChatMedia
import com.zenrerel.app.ui.widget.UiKit

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** 一对一会话（代码版）：文本 / 表情 / 图片 / 语音 / 一起控车邀请。 */
class ChatPeerActivity : AppCompatActivity() {

    /**
     * Intent extra keys for callers, plus tuning values. POLL_MS is the history refresh interval
     * and MAX_KEEP caps the messages held in memory. RECORD_REQ tags the microphone permission
     * request so onRequestPermissionsResult can recognize it. CANCEL_SLIDE_PX is an upward drag
     * distance in raw pixels, not dp. SHORT_VOICE_MS is the minimum clip length that gets sent.
     */
    companion object {
        const val EXTRA_PEER_ID = "peer_id"
        const val EXTRA_PEER_NAME = "peer_name"
        const val EXTRA_PEER_AVATAR = "peer_avatar"
        private const val POLL_MS = 3000L
        private const val MAX_KEEP = 200
        private const val RECORD_REQ = 102
        private const val CANCEL_SLIDE_PX = 80
        private const val SHORT_VOICE_MS = 800L
    }

    /**
     * Peer identity comes from the intent; 0 means no peer, and onCreate then finishes the screen.
     */
    private var peerId = 0
    private var peerName = "好友"
    private var peerAvatar: String? = null
    /**
     * Own name and avatar stay null until loadMe succeeds; own bubbles show a default label until
     * then.
     */
    private var myName: String? = null
    private var myAvatar: String? = null

    /**
     * Shared by polling, the recording tick and image delivery, so their posted work all runs on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Sorted by id ascending and holding at most MAX_KEEP entries; it is replaced as a whole on
     * each merge, never mutated.
     */
    private var msgs = listOf<ChatMsgDto>()

    // UI
    private lateinit var msgBox: LinearLayout
    private lateinit var msgScroll: ScrollView
    private lateinit var input: EditText

    // 录音
    private var recording = false
    /**
     * recFile is the output in cacheDir, recSec counts timer ticks toward the sixty-second limit,
     * recStartMs gives the real duration, and voiceCancel with downY tracks the slide-up gesture.
     */
    private var recRecorder: MediaRecorder? = null
    private var recFile: File? = null
    private var recSec = 0
    private var recTimer: Runnable? = null
    private var recStartMs = 0L
    private var voiceCancel = false
    private var downY = 0f

    // 播放
    private var playingId = 0
    /**
     * Only one clip plays at a time; playingId is that clip's message id, or 0 when nothing plays.
     */
    private var mediaPlayer: MediaPlayer? = null

    // 上传锁
    private var uploading = false

    // 拍照
    private var photoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        peerId = intent.getIntExtra(EXTRA_PEER_ID, 0)
        peerName = intent.getStringExtra(EXTRA_PEER_NAME) ?: "好友"
        peerAvatar = intent.getStringExtra(EXTRA_PEER_AVATAR)
        // A zero peer id ends the screen before any UI or polling is set up.
        if (peerId == 0) { Toast.makeText(this, "会话对象缺失", Toast.LENGTH_SHORT).show(); finish(); return }
        buildUi()
    }

    override fun onStart() {
        super.onStart()
        // Every start refreshes history, marks the conversation read and refetches own profile,
        // then schedules the first poll; onStop removes it, so polling runs only while the screen
        // is visible.
        loadHistory(scrollBottom = true)
        ChatApi.read(peerId) {}
        loadMe()
        handler.postDelayed(pollTask, POLL_MS)
    }

    private fun loadMe() {
        AuthApi.me { r ->
            r.onSuccess { m ->
                myName = m?.optString("real_name")?.ifBlank { m.optString("username") }
                myAvatar = m?.optString("avatar")
                renderMsgs()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(pollTask)
        // Stopping the screen halts any playing clip but leaves a recording alone; that is
        // released in onDestroy.
        stopAudio()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(pollTask)
        // Removes the pending recording tick, then releases the recorder and the player.
        recTimer?.let { handler.removeCallbacks(it) }
        stopRecorder()
        stopAudio()
    }

    private val pollTask = object : Runnable {
        // Reschedules itself right after starting each fetch, so it repeats every POLL_MS without
        // waiting for the fetch to finish, until removed.
        override fun run() { loadHistory(false); handler.postDelayed(this, POLL_MS) }
    }

    /**
     * Builds the whole layout in code: a top row with the title bar and invite button, a scroll
     * area for messages, and an input row. A zero size with weight 1 makes the list and the text
     * field take the remaining space.
     */
    private fun buildUi() {
        val ctx = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 12), UiKit.dp(ctx, 12), UiKit.dp(ctx, 12))
        }
        // 顶部：标题 + 一起控车
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val titleBar = UiKit.appBar(ctx, peerName, showBack = true) { finish() }.apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val inviteBtn = Button(ctx).apply { text = "邀控车"; setOnClickListener { sendInvite() } }
        top.addView(titleBar); top.addView(inviteBtn)
        root.addView(top)

        // 消息列表
        msgBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        msgScroll = ScrollView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(msgBox)
        }
        root.addView(msgScroll)

        // 输入栏
        val inRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        input = EditText(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            hint = "输入消息…"
        }
        val emojiBtn = Button(ctx).apply { text = "😀"; setOnClickListener { showEmojiPanel() } }
        val imgBtn = Button(ctx).apply { text = "图"; setOnClickListener { pickImageSource() } }
        val voiceBtn = Button(ctx).apply {
            text = "按住说话"
            // The touch listener handles press, drag and release itself instead of a click, so
            // recording starts on press and ends on release.
            setOnTouchListener { _, e -> onVoiceTouch(e) }
        }
        val sendBtn = Button(ctx).apply { text = "发送"; setOnClickListener { sendText() } }
        inRow.addView(emojiBtn); inRow.addView(imgBtn); inRow.addView(input); inRow.addView(voiceBtn); inRow.addView(sendBtn)
        root.addView(inRow)
        setContentView(root)
    }

    private fun loadHistory(scrollBottom: Boolean) {
        // Always fetches the first 50 from offset 0 and merges them into msgs, so messages loaded
        // earlier survive a poll.
        ChatApi.history(peerId, 0, 50) { r ->
            r.onSuccess { pair ->
                val fetched = pair.first
                // 合并去重按 id
                val seen = HashSet<Int>()
                // filter keeps the first occurrence of each id, so an already held message wins
                // over the fetched copy. For example, held ids 1,2,3 plus fetched 3,4 give
                // 1,2,3,4, with message 3 taken from the old list.
                val merged = (msgs + fetched).filter { seen.add(it.id) }.sortedBy { it.id }
                // Keeps the newest by id: with 250 merged entries, only the 200 with the highest
                // ids remain.
                msgs = merged.takeLast(MAX_KEEP)
                renderMsgs()
            }
        }
    }

    private fun renderMsgs() {
        // Rebuilds every bubble on each call. The scroll is posted so it runs after the new views
        // are laid out, and only when the reader was at the bottom, so older messages stay
        // readable through polls.
        val atEnd = !msgScroll.canScrollVertically(1)
        msgBox.removeAllViews()
        for (m in msgs) msgBox.addView(bubble(m))
        if (atEnd) msgScroll.post { msgScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Own messages align to the end with the avatar after the content column; others align to the
     * start with the avatar first. The avatar margin goes on the side facing the content.
     */
    private fun bubble(m: ChatMsgDto): View {
        val ctx = this
        val isMine = m.mine
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = if (isMine) Gravity.END else Gravity.START
            setPadding(0, UiKit.dp(ctx, 6), 0, UiKit.dp(ctx, 6))
        }
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val displayName = if (isMine) (myName ?: "我") else peerName
        val avatarUrl = if (isMine) myAvatar else peerAvatar
        val avatar = UiKit.avatar(ctx, displayName, 36, avatarUrl).apply {
            layoutParams = LinearLayout.LayoutParams(UiKit.dp(ctx, 36), UiKit.dp(ctx, 36)).apply {
                topMargin = UiKit.dp(ctx, 4)
                if (isMine) leftMargin = UiKit.dp(ctx, 8) else rightMargin = UiKit.dp(ctx, 8)
            }
        }
        // Any type other than invite, image or voice, including text, shows body as plain text.
        when (m.type) {
            "invite" -> {
                // Reads the device_name and room_code keys that sendInvite writes into meta.
                val deviceName = ChatMedia.metaString(m.meta, "device_name") ?: "小车"
                col.addView(inviteCard(deviceName, ChatMedia.metaString(m.meta, "room_code"), m.body))
            }
            "image" -> {
                val iv = ImageView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(UiKit.dp(ctx, 180), UiKit.dp(ctx, 180))
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(getColor(R.color.bubble_other))
                }
                val url = ChatMedia.absolute(m.attachUrl)
                if (url != null) loadImage(iv, url)
                // A null URL leaves a blank placeholder square, and a tap on it does nothing.
                iv.setOnClickListener { url?.let { previewImage(it) } }
                col.addView(iv)
            }
            "voice" -> {
                // Whole seconds as written by sendVoice; 0 or an absent key hides the number.
                val dur = m.meta?.optInt("duration", 0) ?: 0
                val tv = TextView(ctx).apply {
                    text = "🎤 语音" + if (dur > 0) " ${dur}″" else ""
                    textSize = 15f
                    setTextColor(if (isMine) Color.WHITE else getColor(R.color.txt))
                    setBackgroundColor(getColor(if (isMine) R.color.bubble_mine else R.color.bubble_other))
                    setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 8), UiKit.dp(ctx, 12), UiKit.dp(ctx, 8))
                }
                // Passing the message id lets a second tap on the same bubble stop playback.
                tv.setOnClickListener { playVoice(m.id, m.attachUrl) }
                col.addView(tv)
            }
            else -> {
                col.addView(TextView(ctx).apply {
                    text = m.body
                    textSize = 15f
                    setTextColor(if (isMine) Color.WHITE else getColor(R.color.txt))
                    setBackgroundColor(getColor(if (isMine) R.color.bubble_mine else R.color.bubble_other))
                    setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 8), UiKit.dp(ctx, 12), UiKit.dp(ctx, 8))
                    maxWidth = UiKit.dp(ctx, 260)
                })
            }
        }
        if (isMine) {
            row.addView(col)
            row.addView(avatar)
        } else {
            row.addView(avatar)
            row.addView(col)
        }
        return row
    }

    /**
     * Tapping opens the meeting list and passes room_code as an extra only when it is present, so
     * an invite without a code just opens the list.
     */
    private fun inviteCard(deviceName: String, roomCode: String?, body: String): View {
        val ctx = this
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(ctx, 12), UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 10))
            background = GradientDrawable().apply {
                cornerRadius = UiKit.dp(ctx, 12).toFloat(); setColor(getColor(R.color.mint_bg))
            }
        }
        card.addView(UiKit.text(ctx, "🚗 邀请一起控车", 14f, getColor(R.color.primary_dark), true))
        card.addView(UiKit.text(ctx, deviceName, 13f, getColor(R.color.txt)))
        if (!roomCode.isNullOrBlank()) card.addView(UiKit.text(ctx, "会议号 $roomCode", 12f, getColor(R.color.sub)))
        val goMeet = Intent(ctx, MeetListActivity::class.java).apply {
            if (!roomCode.isNullOrBlank()) putExtra(MeetListActivity.EXTRA_ROOM_CODE, roomCode)
        }
        card.setOnClickListener { startActivity(goMeet) }
        return card
    }

    private fun sendText() {
        val t = input.text.toString().trim()
        // Blank input is ignored, and sending is blocked while an upload runs. The field clears
        // only after the server accepts, so a failed send keeps the text for retrying.
        if (t.isEmpty() || uploading) return
        ChatApi.send(peerId, type = "text", body = t) { r ->
            r.onSuccess { input.setText(""); loadHistory(false) }
            r.onFailure { Toast.makeText(this, it.message ?: "发送失败", Toast.LENGTH_SHORT).show() }
        }
    }

    // ---- 一起控车邀请 ----
    private fun sendInvite() {
        // Only meetings with status active count, and the first one is offered. Its device name,
        // then its name, then a default label is shown.
        MeetingApi.mine { r ->
            r.onSuccess { list ->
                val active = list.filter { it.status == "active" }
                if (active.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle("还没有进行中的会议")
                        .setMessage("先建一个会议室，再把「一起控车」的邀请发给 TA？")
                        .setPositiveButton("去创建") { _, _ -> startActivity(Intent(this, MeetListActivity::class.java)) }
                        .setNegativeButton("取消", null).show()
                } else {
                    val room = active[0]
                    val deviceName = room.deviceName ?: room.name ?: "小车"
                    AlertDialog.Builder(this)
                        .setTitle("发送控车邀请")
                        .setMessage("邀请 TA 一起控制「$deviceName」？会议号 ${room.roomCode}")
                        .setPositiveButton("发送") { _, _ ->
                            val meta = JSONObject().put("room_code", room.roomCode).put("device_name", deviceName).put("room_id", room.id)
                            // meta carries room_code, device_name and room_id; bubble and
                            // inviteCard read the first two back.
                            ChatApi.send(peerId, type = "invite", meta = meta) { rr ->
                                rr.onSuccess { loadHistory(false) }
                                rr.onFailure { Toast.makeText(this, it.message ?: "邀请发送失败", Toast.LENGTH_SHORT).show() }
                            }
                        }
                        .setNegativeButton("取消", null).show()
                }
            }
            r.onFailure { Toast.makeText(this, it.message ?: "获取会议失败", Toast.LENGTH_SHORT).show() }
        }
    }

    // ---- 表情 ----
    private fun showEmojiPanel() {
        val ctx = this
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Lays the emoji out eight per row. Each button appends at the end of the input text
        // rather than at the cursor.
        ChatMedia.EMOJIS.chunked(8).forEach { rowItems ->
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            rowItems.forEach { e ->
                row.addView(Button(ctx).apply { text = e; setOnClickListener { input.append(e) } })
            }
            box.addView(row)
        }
        AlertDialog.Builder(ctx).setTitle("表情").setView(box)
            .setNegativeButton("关闭", null).show()
    }

    // ---- 图片 ----
    private fun pickImageSource() {
        // Item 0 opens the gallery picker; item 1 creates a target file and starts the camera.
        AlertDialog.Builder(this)
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                if (which == 0) {
                    pickImageLauncher.launch("image/*")
                } else if (which == 1) {
                    val u = createPhotoUri()
                    if (u == null) { Toast.makeText(this, "无法创建拍照文件", Toast.LENGTH_SHORT).show(); return@setItems }
                    // Stored because the TakePicture result reports only success, not the file
                    // location.
                    photoUri = u
                    takePictureLauncher.launch(u)
                }
            }.show()
    }

    /**
     * Names the file by the current time in cacheDir and maps it to a content URI through the
     * package's FileProvider authority. Any exception returns null, which the caller reports with
     * a toast.
     */
    private fun createPhotoUri(): Uri? {
        return try {
            val f = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
            val authority = "$packageName.fileprovider"
            FileProvider.getUriForFile(this, authority, f)
        } catch (e: Exception) { null }
    }

    /**
     * Both launchers are registered as property initializers, so registration happens during
     * construction, before the activity starts, as the Activity Result API requires.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadImage(uri)
    }

    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok == true) { photoUri?.let { uploadImage(it) } }
    }

    /**
     * Reads the whole image into memory on the calling thread, uploads it, then sends an image
     * message with the returned URL. uploading is set first and cleared when the upload callback
     * finishes or reading fails.
     */
    private fun uploadImage(uri: Uri) {
        uploading = true
        try {
            val stream = contentResolver.openInputStream(uri) ?: run { uploading = false; return }
            val bytes = stream.use { it.readBytes() }
            val mime = contentResolver.getType(uri) ?: "image/jpeg"
            // The name always ends in .jpg; the real type travels separately as mime, which is
            // image/jpeg when the resolver reports none.
            val fileName = "img_${System.currentTimeMillis()}.jpg"
            ChatMedia.upload(bytes, fileName, mime, "image") { r ->
                r.onSuccess { url: String? ->
                    if (url != null) ChatApi.send(peerId, type = "image", attachUrl = url) { rr ->
                        rr.onSuccess { loadHistory(false) }
                        rr.onFailure { Toast.makeText(this, "图片发送失败", Toast.LENGTH_SHORT).show() }
                    }
                }
                r.onFailure { Toast.makeText(this, it.message ?: "图片上传失败", Toast.LENGTH_SHORT).show() }
                uploading = false
            }
        } catch (e: Exception) {
            uploading = false
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show()
        }
    }

    // ---- 语音按钮 ----
    private fun onVoiceTouch(e: MotionEvent): Boolean {
        // While an upload runs the touch is refused, so no recording can start.
        if (uploading) return false
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Without permission, the first press only requests it and returns false; the user
                // must press again after granting.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RECORD_REQ)
                    return false
                }
                downY = e.y; voiceCancel = false
                startRecording()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Drag is measured from the press point. For example, a press at y 500 that moves
                // to 410 gives -90, past -80, so the clip will be discarded. Once set, the flag
                // stays true even if the finger moves back.
                if (recording && (e.y - downY) < -CANCEL_SLIDE_PX) voiceCancel = true
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Release and a cancelled gesture both end recording; stopRecording returns early
                // if none is running.
                stopRecording(voiceCancel)
                return true
            }
        }
        return true
    }

    /**
     * Configures an AAC recorder that writes an MPEG-4 file in cacheDir. recording is set and the
     * clock taken only when prepare and start succeed.
     */
    private fun startRecording() {
        recFile = File(cacheDir, "rec_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(recFile!!.absolutePath)
        }
        try {
            r.prepare(); r.start()
            recording = true; recSec = 0
            recStartMs = System.currentTimeMillis()
        } catch (e: Exception) {
            recording = false; r.release()
            Toast.makeText(this, "录音启动失败", Toast.LENGTH_SHORT).show()
        }
        recRecorder = r
        if (!recording) return
        // 60s 自动停
        recTimer = object : Runnable {
            // Ticks once per second by reposting itself. On the sixtieth tick it stops and sends
            // the clip as if the button were released.
            override fun run() {
                recSec++
                if (recSec >= 60) { stopRecording(false); return }
                recTimer?.let { handler.postDelayed(it, 1000) }
            }
        }
        handler.postDelayed(recTimer!!, 1000)
    }

    /**
     * Clears the flag first, so a later call from the timer or a release does nothing. An
     * exception from stop, which MediaRecorder throws when it received no valid data, is ignored.
     */
    private fun stopRecording(cancel: Boolean) {
        if (!recording) return
        recording = false
        recTimer?.let { handler.removeCallbacks(it) }
        try { recRecorder?.stop() } catch (e: Exception) {}
        recRecorder?.release(); recRecorder = null
        val f = recFile
        // A cancelled clip is deleted and nothing is sent.
        if (cancel) { f?.delete(); Toast.makeText(this, "已取消", Toast.LENGTH_SHORT).show(); return }
        val dur = System.currentTimeMillis() - recStartMs
        // Duration comes from the wall clock, not recSec. Under 800 ms the file is deleted and a
        // toast is shown.
        if (f == null || !f.exists() || dur < SHORT_VOICE_MS) {
            Toast.makeText(this, "说话时间太短", Toast.LENGTH_SHORT).show(); f?.delete(); return
        }
        // Integer division rounds down, with a floor of one: 2500 ms gives 2 and 900 ms gives 1.
        val durSec = (dur / 1000).coerceAtLeast(1).toInt()
        sendVoice(f, durSec)
    }

    /**
     * Uploads the clip as audio/mp4, then sends a voice message whose meta holds the duration. The
     * local file is deleted once the upload succeeds, whether or not the later send succeeds.
     */
    private fun sendVoice(f: File, durSec: Int) {
        uploading = true
        val bytes = f.readBytes()
        ChatMedia.upload(bytes, f.name, "audio/mp4", "voice") { r ->
            r.onSuccess { url: String? ->
                if (url != null) {
                    val meta = JSONObject().put("duration", durSec)
                    ChatApi.send(peerId, type = "voice", attachUrl = url, meta = meta) { rr ->
                        rr.onSuccess { loadHistory(false) }
                        rr.onFailure { Toast.makeText(this, "语音发送失败", Toast.LENGTH_SHORT).show() }
                    }
                }
                f.delete()
            }
            r.onFailure { Toast.makeText(this, it.message ?: "语音上传失败", Toast.LENGTH_SHORT).show() }
            uploading = false
        }
    }

    // ---- 播放 ----
    private fun playVoice(msgId: Int, attachUrl: String?) {
        // A message without a usable URL cannot play. Tapping the playing message only stops it;
        // any other tap stops the current clip before starting the new one.
        val url = ChatMedia.absolute(attachUrl) ?: return
        if (playingId == msgId) { stopAudio(); return }
        stopAudio()
        try {
            // Held in mediaPlayer before setup, so a failing setDataSource or prepare is still
            // released by stopAudio.
            val mp = MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(url)
                setOnCompletionListener { stopAudio() }
                setOnErrorListener { _, _, _ -> stopAudio(); true }
                // prepare is the blocking variant, so this call waits until the source is ready
                // before start.
                prepare(); start()
            }
            // playingId is set only after start succeeds, so a failed attempt leaves it at 0.
            mediaPlayer = mp; playingId = msgId
        } catch (e: Exception) {
            stopAudio()
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Works when nothing is playing. Errors from stop are ignored, release runs either way, and
     * the state always resets to no clip.
     */
    private fun stopAudio() {
        try { mediaPlayer?.stop() } catch (e: Exception) {}
        mediaPlayer?.release()
        mediaPlayer = null; playingId = 0
    }

    /**
     * Used on destroy; it releases the recorder without sending the clip.
     */
    private fun stopRecorder() {
        recording = false
        try { recRecorder?.stop() } catch (e: Exception) {}
        recRecorder?.release(); recRecorder = null
    }

    // ---- 图片预览 ----
    private fun previewImage(url: String) {
        val ctx = this
        val iv = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        loadImage(iv, url)
        AlertDialog.Builder(ctx).setView(iv).setPositiveButton("关闭", null).show()
    }

    // ---- 图片加载（无第三方库，工作线程拉取） ----
    private fun loadImage(iv: ImageView, url: String) {
        // Fetches and decodes on a new background thread with 8-second connect and read timeouts,
        // then posts the bitmap to the main handler. A failed download or undecodable data leaves
        // the view unchanged.
        Thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                val bmp: Bitmap? = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                handler.post { bmp?.let { iv.setImageBitmap(it) } }
            } catch (e: Exception) { /* 加载失败留空 */ }
        }.start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RECORD_REQ) {
            // An empty result, as when the request is interrupted, counts as denied and also opens
            // the dialog that leads to the app's system settings page.
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder(this)
                    .setTitle("需要麦克风权限")
                    .setMessage("发送语音需要麦克风权限，请到系统设置中开启。")
                    .setPositiveButton("去设置") { _, _ ->
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")))
                    }
                    .setNegativeButton("取消", null).show()
            }
        }
    }
}
