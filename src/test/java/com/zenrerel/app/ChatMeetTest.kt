/*
 * Robolectric tests that drive the chat, notification and meeting screens against a local backend
 * that TestKit starts before each test. Peer plays a second user by POSTing JSON straight to the
 * backend with its own token, so the tests can cause server-side events the app has to react to.
 * next turns the last started intent into a live activity, fetch turns a callback API into a
 * waited-for Result, and the scroll helpers check that inputs stay reachable and that periodic
 * reloads keep the reader's place.
 */
package com.zenrerel.app

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.zenrerel.app.TestKit.await
import com.zenrerel.app.TestKit.awaitText
import com.zenrerel.app.TestKit.click
import com.zenrerel.app.TestKit.type
import com.zenrerel.app.TestKit.views
import com.zenrerel.app.data.local.TokenStore
import com.zenrerel.app.data.remote.ChatApi
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.data.remote.MeetingApi
import com.zenrerel.app.data.remote.MessageApi
import com.zenrerel.app.data.remote.dto.ChatMsgDto
import com.zenrerel.app.ui.chat.ChatListActivity
import com.zenrerel.app.ui.chat.ChatPeerActivity
import com.zenrerel.app.ui.chat.ChatRoomActivity
import com.zenrerel.app.ui.chat.NotificationsActivity
import com.zenrerel.app.ui.chat.PickerActivity
import com.zenrerel.app.ui.meet.MeetListActivity
import com.zenrerel.app.ui.meet.MeetRoomActivity
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ChatMeetTest {
    @Before
    fun server() = TestKit.serve()

    /** The other side of a job, as a second user talking to the backend stand-in directly. */
    private class Peer(account: String) {
        // Logs in once when the peer is created, with the password formed as the account plus
        // "123"; a reply without access_token throws here.
        private val token = post("auth/login", JSONObject().put("account", account).put("password", account + "123"), null)
            .getString("access_token")
        fun call(path: String, body: JSONObject = JSONObject()) = post(path, body, token)

        companion object {
            // Any non-zero code in the reply fails the test with the full response as the message;
            // returns the data object, or an empty one when data is missing or not an object.
            fun post(path: String, body: JSONObject, token: String?): JSONObject {
                val c = URL(System.getProperty("zenrerel.api.base") + path).openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                // HttpURLConnection throws on an HTTP error status when the body is read, which
                // also fails the test.
                val o = JSONObject(c.inputStream.bufferedReader().readText())
                assertEquals(o.toString(), 0, o.getInt("code"))
                return o.opt("data") as? JSONObject ?: JSONObject()
            }
        }
    }

    /**
     * Consumes the next started intent, checks it targets A, then builds and sets up A with that
     * intent; if nothing was started, the class name is null and the assert fails.
     */
    private inline fun <reified A : Activity> next(from: Activity): A {
        val i = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, i?.component?.className)
        return Robolectric.buildActivity(A::class.java, i).setup().get()
    }

    /** Waits for [text] in a shown message, not in the input it was typed into. */
    private fun awaitSent(a: Activity, text: String) = await("\"$text\" sent") {
        // EditTexts are excluded so text still sitting in the input box does not count as sent.
        views(a.window.decorView).any { it is TextView && it !is EditText && it.text.toString() == text }
    }

    /** Scrolls the chat input into view as focusing it would; true when it then lies whole on screen. */
    private fun inputReachable(a: Activity): Boolean {
        val input = views(a.window.decorView).filterIsInstance<EditText>().first { it.hint == "输入消息…" }
        // With immediate true, ancestor scroll views jump so the input is shown, as they would
        // when it gains focus.
        input.requestRectangleOnScreen(Rect(0, 0, input.width, input.height), true)
        val at = IntArray(2).also { input.getLocationInWindow(it) }
        // A zero height means the input was squeezed out of the layout; otherwise its bottom edge
        // has to lie within the window.
        return input.height > 0 && at[1] + input.height <= a.window.decorView.height
    }

    /** Scrolls the history up to [oldest]; true when the next three-second reload leaves it there. */
    private fun keepsPlace(a: Activity, oldest: String): Boolean {
        // The first ScrollView in the hierarchy is taken to be the message history.
        val scroll = views(a.window.decorView).filterIsInstance<ScrollView>().first()
        // Lets the smooth scroll run to its end, as drawing frames would.
        fun settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); scroll.computeScroll() }
        settle()
        // The history is expected to start scrolled down to the newest message.
        assertTrue(scroll.scrollY > 0)
        scroll.scrollTo(0, 0)
        // Holds on to this exact view, since a reload replaces the message views and detaches it.
        val first = views(a.window.decorView).first { it is TextView && it.text.toString() == oldest }
        // 3.1 seconds of main-looper time is just past the three-second reload period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        await("reload") { !first.isAttachedToWindow }
        settle()
        // True only if the reload left the history at the top.
        return scroll.scrollY == 0
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun dialogInput(hint: String): EditText =
        views(dialog().window!!.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    /**
     * Stores whatever the callback delivers and waits until it arrives, so callback APIs can be
     * checked in a straight line.
     */
    private fun <T> fetch(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var out: Result<T>? = null
        call { out = it }
        await("api reply") { out != null }
        return out!!
    }

    /** Job 7: the list shows conversation 201, its room shows the history; 私聊 → picker → new room → send. */
    @Test
    fun chatListPickerAndRoom() {
        TestKit.signIn("alice")
        val list = TestKit.open<ChatListActivity>()
        awaitText(list, "嗨 Alice，明天一起测试小车吗？")
        // The list row must show both the peer's name and the unread count "1".
        assertTrue(TestKit.texts(list).containsAll(listOf("Bob 李", "1")))
        click(list, "Bob 李")
        val old = next<ChatRoomActivity>(list)
        awaitText(old, "嗨 Alice，明天一起测试小车吗？")

        click(list, "私聊")
        // The picker is started for a result; clearing afterwards ensures the next next() sees the
        // room, not the picker.
        val req = shadowOf(list).nextStartedActivityForResult
        shadowOf(list).clearNextStartedActivities()
        val picker = Robolectric.buildActivity(PickerActivity::class.java, req.intent).setup().get()
        type(picker, "输入用户名 / 姓名关键字", "carol")
        click(picker, "搜索")
        click(picker, "Carol 陈")
        assertTrue(picker.isFinishing)
        // Feeds the picker's result back to the list as the framework would.
        shadowOf(list).receiveResult(req.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The room opens only after the list handles the result, so the test waits for it.
        await("room opened") { shadowOf(list).peekNextStartedActivity() != null }
        val room = next<ChatRoomActivity>(list)
        type(room, "输入消息…", "Carol 你好")
        click(room, "发送")
        awaitSent(room, "Carol 你好")
        // Checks on the server that the message was stored as the last message of the conversation
        // with Carol.
        val convs = fetch { MessageApi.conversations(it) }.getOrThrow()
        assertTrue(convs.toString(), convs.any { c -> c.name == "Carol 陈" && c.lastMessage == "Carol 你好" })

        val carol = convs.first { it.name == "Carol 陈" }.id
        var sent = 0
        // Thirty messages sent through the API; sent counts callbacks whether or not each send
        // succeeded.
        repeat(30) { n -> MessageApi.send(carol, "第 $n 条") { sent++ } }
        await("30 sent") { sent == 30 }
        val full = TestKit.open<ChatRoomActivity> { putExtra(ChatRoomActivity.EXTRA_ID, carol) }
        awaitText(full, "第 29 条")
        // A long history must not push the input row off screen.
        assertTrue("input row squeezed out", inputReachable(full))
        assertTrue("reload scrolled down", keepsPlace(full, "第 0 条"))
    }

    /** Job 8: 通知 from the chat list; tapping an unread one reads it, 全部已读 reads the rest. */
    @Test
    fun notificationsReadOneThenAll() {
        // Bob drops and re-requests the friendship with user 1, which is what the test expects to
        // produce the 好友请求 notification counted below alongside the welcome one.
        Peer("bob").apply { call("friend/remove", JSONObject().put("user_id", 1)); call("friend/request", JSONObject().put("user_id", 1)) }
        TestKit.signIn("alice")
        val list = TestKit.open<ChatListActivity>()
        click(list, "通知")
        val n = next<NotificationsActivity>(list)
        awaitText(n, "未读 2 条")
        // Taps the unread card by its title text, which starts with the unread dot.
        click(n, "● 欢迎使用 ZENREREL")
        awaitText(n, "未读 1 条")
        assertTrue(TestKit.texts(n).contains("● 好友请求"))
        click(n, "全部已读")
        awaitText(n, "未读 0 条")
        // The server's own notification count has to agree with the screen.
        assertEquals(0, fetch { MessageApi.unread(it) }.getOrThrow()!!.getInt("notifications"))
    }

    /** Job 9: peer chat opened as CardActivity opens it shows 3001/3002, marks them read and sends text. */
    @Test
    fun peerChatHistoryReadAndSend() {
        TestKit.signIn("alice")
        // Passes the extras under the same keys CardActivity uses.
        val a = TestKit.open<ChatPeerActivity> { putExtra("peer_id", 2); putExtra("peer_name", "Bob 李") }
        awaitText(a, "到了，今晚一起控车？")
        assertTrue(TestKit.texts(a).contains("Bob，小车到了吗？"))
        // Polls the unread count until opening the chat has marked the history read.
        await("read") { fetch { ChatApi.unread(it) }.getOrThrow() == 0 }
        type(a, "输入消息…", "八点见")
        click(a, "发送")
        awaitSent(a, "八点见")
        // The last message returned in history is expected to be the one just sent.
        val sent = fetch<Pair<List<ChatMsgDto>, Boolean>> { ChatApi.history(2, 0, 50, it) }
            .getOrThrow().first.last()
        assertTrue(sent.toString(), sent.mine && sent.body == "八点见")
        var n = 0
        repeat(30) { ChatApi.send(2, "text", "第 $it 句") { n++ } }
        await("30 sent") { n == 30 }
        // Advances past one three-second poll so the thirty new messages reach the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        awaitSent(a, "第 29 句")
        assertTrue("reload scrolled down", keepsPlace(a, "Bob，小车到了吗？"))
    }

    /** Job 10: create with password and waiting room; a second user joins, is asked for the password, then waits. */
    @Test
    fun meetListCreateJoinWithPasswordWaits() {
        TestKit.signIn("alice")
        val m = TestKit.open<MeetListActivity>()
        awaitText(m, "还没有进行中的会议")
        // Each check clicks 发起会议 if the device dialog is not showing yet and returns false, so the
        // click is retried until the dialog appears.
        await("device picker") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true || false.also { click(m, "发起会议") } }
        shadowOf(dialog()).clickOnItem(0)
        dialogInput("会议密码（可空，凭密码进入）").setText("8888")
        // single also asserts the dialog has exactly one checkbox.
        views(dialog().window!!.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("room opened") { shadowOf(m).peekNextStartedActivity() != null }
        val roomId = shadowOf(m).nextStartedActivity.getIntExtra(MeetRoomActivity.EXTRA_ROOM_ID, 0)
        val room = fetch { MeetingApi.info(roomId, it) }.getOrThrow().room
        assertEquals("一起控 小车一号", room.name)
        assertEquals(8, room.roomCode.length)

        // Clearing the token before signing in again switches the app to Bob.
        TokenStore.clear()
        TestKit.signIn("bob")
        val b = TestKit.open<MeetListActivity>()
        click(b, "输入会议号")
        // The code is typed in lower case to check that entry does not depend on case.
        dialogInput("8 位会议号").setText(room.roomCode.lowercase())
        val first = dialog()
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The password prompt must be a new dialog, not the code dialog still in place.
        await("password asked") { dialog() !== first && dialog().isShowing }
        dialogInput("会议密码（如需要）").setText("8888")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("waiting notice") { shadowOf(dialog()).title?.toString() == "已提交入会申请" }
        // While Bob waits to be admitted, the room info call fails with the waiting message.
        assertEquals("请等待主持人放行", fetch { MeetingApi.info(roomId, it) }.exceptionOrNull()?.message)
    }

    /** Job 11: in Bob's room on his shared car Alice asks for control, Bob grants it, she drives, chats and leaves. */
    @Test
    fun meetRoomControlDriveChatLeave() {
        val bob = Peer("bob")
        val code = bob.call("meeting/create", JSONObject().put("device_id", 104)).getJSONObject("room").getString("room_code")
        TestKit.signIn("alice")
        // Alice joins through the API with no password before the room screen opens.
        val roomId = fetch { MeetingApi.join(code, null, it) }.getOrThrow()!!.getInt("room_id")
        val r = TestKit.open<MeetRoomActivity> { putExtra("room_id", roomId) }
        awaitText(r, "Bob 李（主持人）")
        assertTrue(TestKit.texts(r).toString(), TestKit.texts(r).containsAll(listOf("成员（2）", "Alice 王", "暂无持控人")))
        click(r, "申请控制")
        awaitText(r, "已申请，排队第 1 位，等待批准…")

        bob.call("meeting/control_grant", JSONObject().put("room_id", roomId).put("target_user_id", 1))
        // Advances 1.6 seconds so the room's poll picks up the grant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        awaitText(r, "你正在控制车辆")
        // ▲ is held through a snapshot (Carol joins), which must not stop the car; lifting it does.
        val up = views(r.window.decorView).filterIsInstance<Button>().first { it.text == "▲" }
        up.requestRectangleOnScreen(Rect(0, 0, up.width, up.height), true)
        val at = IntArray(2).also { up.getLocationInWindow(it) }
        // Touches 5 px inside the button's top-left corner in window coordinates, dispatched
        // through the decor view like a real touch.
        fun touch(action: Int) = r.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5f, at[1] + 5f, 0))
        touch(MotionEvent.ACTION_DOWN)
        Peer("carol").call("meeting/join", JSONObject().put("room_code", code))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        awaitText(r, "成员（3）")
        fun sent() = fetch { DeviceApi.commands(104, 0, it) }.getOrThrow().map { c -> c.command }
        await("moves") { "MOV|0|55" in sent() }
        // No stop command may have been sent while the button was still held.
        assertTrue(sent().toString(), "S" !in sent())
        touch(MotionEvent.ACTION_UP)
        // After lifting, S is expected at the head of the command list.
        await("commands") { sent().first() == "S" }

        assertTrue("room chat input out of reach", inputReachable(r))
        type(r, "输入消息…", "我来开")
        click(r, "发送")
        awaitSent(r, "我来开")
        click(r, "离开")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("left") { r.isFinishing }
        // After leaving, the room info call fails with the not-in-meeting message.
        assertEquals("你不在该会议中", fetch { MeetingApi.info(roomId, it) }.exceptionOrNull()?.message)
    }
}
