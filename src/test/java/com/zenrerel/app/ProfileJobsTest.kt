/*
 * Robolectric tests of the profile area: the profile page's badges, theme choice and logout; the
 * personal QR card; scanning picked QR images; editing fields and the avatar; the friend list,
 * friend requests and the card screen; and billing. Before each test, TestKit.serve runs and alice
 * is signed in. Helpers encode text into a PNG with QrKit and hand it back as a faked picker
 * result, decode on-screen bitmaps with ZXing, and read friends and the user record through API
 * callbacks, so the backend's state can be asserted.
 */
package com.zenrerel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import backend.BackendServer
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.zenrerel.app.TestKit.await
import com.zenrerel.app.TestKit.awaitText
import com.zenrerel.app.TestKit.click
import com.zenrerel.app.TestKit.open
import com.zenrerel.app.TestKit.texts
import com.zenrerel.app.TestKit.views
import com.zenrerel.app.data.local.TokenStore
import com.zenrerel.app.data.remote.AuthApi
import com.zenrerel.app.data.remote.DeviceApi
import com.zenrerel.app.data.remote.FriendApi
import com.zenrerel.app.data.remote.dto.FriendDto
import com.zenrerel.app.ui.friends.FriendListActivity
import com.zenrerel.app.ui.friends.FriendRequestsActivity
import com.zenrerel.app.ui.login.LoginActivity
import com.zenrerel.app.ui.profile.BillingActivity
import com.zenrerel.app.ui.profile.CardActivity
import com.zenrerel.app.ui.profile.MyQrActivity
import com.zenrerel.app.ui.profile.ProfileActivity
import com.zenrerel.app.ui.profile.ProfileEditActivity
import com.zenrerel.app.ui.profile.ScanActivity
import com.zenrerel.app.ui.widget.QrKit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * A getter, so every use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun login() { TestKit.serve(); TestKit.signIn("alice") }

    /**
     * Finds the first TextView whose text equals [title] and returns every text under its parent.
     * That lets a badge count or current value shown in the same row be checked.
     */
    private fun rowTexts(a: Activity, title: String): List<String> =
        StartExample.screenText(views(a.window.decorView).first { it is TextView && it.text.toString() == title }.parent as View)

    /**
     * Copies the bitmap's ARGB pixels, row by row, into an array, passes them to ZXing as a
     * luminance source and returns the decoded text. If no code is found, ZXing throws and the
     * test fails.
     */
    private fun decode(bmp: Bitmap): String {
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }

    /**
     * Encodes [text] with QrKit and writes it as a PNG to a temp file that is removed when the JVM
     * exits. Returns a file URI that a picker result can carry. The !! fails the test if QrKit
     * returns null.
     */
    private fun qrPng(text: String): Uri {
        val f = File.createTempFile("qrimg", ".png").apply { deleteOnExit() }
        f.outputStream().use { QrKit.encode(text)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /** Answers the picker the screen launched with [uri], as the system picker would. */
    private fun pick(a: Activity, button: String, uri: Uri) {
        // Takes the request the button started, then clears the application's started intents, so
        // later nextStartedActivity checks see only what follows the result.
        click(a, button)
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(app).clearNextStartedActivities()
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        // Delivers RESULT_OK with [uri] as the data, the way a content picker would.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Returns the most recently shown AlertDialog, used by tests that press its buttons or items.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Fetches the friend list through the API callback and blocks in await until it arrives.
     * getOrThrow rethrows a failed request's error.
     */
    private fun friends(): List<FriendDto> {
        var out: List<FriendDto>? = null
        FriendApi.list { out = it.getOrThrow() }
        await("friend list") { out != null }
        return out!!
    }

    /**
     * Fetches the signed-in user's record the same way, as a JSON object.
     */
    private fun me(): JSONObject {
        var out: JSONObject? = null
        AuthApi.me { out = it.getOrThrow() }
        await("me") { out != null }
        return out!!
    }

    /** Job 12: badges, day/night/system theme, logout. */
    @Test
    fun profileBadgesThemeAndLogout() {
        // A var because a freshly opened profile page replaces a after each theme change.
        var a = open<ProfileActivity>()
        awaitText(a, "微信号：alice")
        // The display name must be laid out with a non-zero width, not just be present in the view
        // tree.
        assertTrue("name hidden", views(a.window.decorView).any { it is TextView && it.text.toString() == "Alice 王" && it.width > 0 })
        // Both the new-friends row and the friend-chat row must show a badge of 1.
        await("badges") { rowTexts(a, "新的朋友").contains("1") && rowTexts(a, "好友聊天").contains("1") }

        // Each entry holds the label, the AppCompat mode it sets, and the expected night bits of
        // uiMode. Following the system gives day here.
        for ((label, mode, night) in listOf(
            Triple("浅色", AppCompatDelegate.MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_NO),
            Triple("深色", AppCompatDelegate.MODE_NIGHT_YES, Configuration.UI_MODE_NIGHT_YES),
            Triple("跟随系统", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, Configuration.UI_MODE_NIGHT_NO),
        )) {
            click(a, "外观模式")
            // The dialog lists 跟随系统, 深色, 浅色 in that order, so the item index is the label's
            // position in this list; for example, 深色 is item 1.
            shadowOf(dialog()).clickOnItem(listOf("跟随系统", "深色", "浅色").indexOf(label))
            assertEquals(mode, AppCompatDelegate.defaultNightMode)
            // Masking uiMode keeps only the night bits, ignoring the other configuration flags.
            assertEquals(night, app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
            a = open<ProfileActivity>()
            // The reopened page's theme row must show the label just chosen.
            await("theme row") { texts(a).contains("外观模式") && rowTexts(a, "外观模式").contains(label) }
        }

        click(a, "退出登录")
        // Logging out starts LoginActivity, finishes the profile page and clears the stored token.
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertNull(TokenStore.accessToken)
        assertFalse(TokenStore.isLoggedIn)
    }

    /** Job 13: the shown QR decodes to alice's card payload, and it saves to the gallery. */
    @Test
    fun myQrShowsCardAndSaves() {
        val a = open<MyQrActivity>()
        awaitText(a, "扫描二维码即可添加我为好友")
        val img = views(a.window.decorView).filterIsInstance<ImageView>().first()
        // The first ImageView holds the QR code, and its decoded text must equal the backend's
        // card payload for alice.
        assertEquals(BackendServer.cardQr("alice"), decode((img.drawable as BitmapDrawable).bitmap))
        val saved = ByteArrayOutputStream()
        // Registers a capture stream at EXTERNAL_CONTENT_URI/1, the URI the test expects the
        // save's insert to yield, so the written PNG bytes land in saved.
        shadowOf(a.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved)
        click(a, "保存到相册")
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        // Exactly one image row is inserted, and its display name includes the username.
        assertEquals("zenrerel_card_alice.png", shadowOf(a.contentResolver).insertStatements.single().contentValues
            .getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        val png = saved.toByteArray()
        // The saved bytes must decode back to the same card payload.
        assertEquals(BackendServer.cardQr("alice"), decode(BitmapFactory.decodeByteArray(png, 0, png.size)))
    }

    /** Job 14: a picked PC login code is confirmed, a card code opens CardActivity, a device code binds. */
    @Test
    fun scanConfirmsPcLoginAndOpensCard() {
        val a = open<ScanActivity>()
        // Before any scan, the brand text is not shown; the list of texts is the failure message.
        assertFalse(texts(a).toString(), "Zenrerel" in texts(a))
        // A first login code puts up a confirm button. A second scan with a fresh code must hide
        // the older button and leave exactly one.
        pick(a, "从相册选择二维码", qrPng("https://zenrerel.example/pc/login?c=${BackendServer.pcLoginCode()}"))
        awaitText(a, "确认登录")
        val older = views(a.window.decorView).first { it is TextView && it.text == "确认登录" }
        val code = BackendServer.pcLoginCode()
        pick(a, "从相册选择二维码", qrPng("https://zenrerel.example/pc/login?c=$code"))
        // isShown becomes false once the view or any ancestor is hidden or detached.
        await("older confirm replaced") { !older.isShown }
        assertEquals(1, texts(a).count { it == "确认登录" })
        click(a, "确认登录")
        awaitText(a, "已确认登录电脑版")
        // Confirming marks the second, newer code as confirmed on the backend.
        assertEquals("confirmed", BackendServer.pcLoginStatus(code))

        val b = open<ScanActivity>()
        // A card QR starts CardActivity carrying bob's UUID as an extra.
        pick(b, "从相册选择二维码", qrPng(BackendServer.cardQr("bob")))
        val card = shadowOf(b).nextStartedActivity
        assertEquals(CardActivity::class.java.name, card.component!!.className)
        assertEquals("b0b00000-0000-4000-8000-000000000002", card.getStringExtra(CardActivity.EXTRA_UUID))

        val c = open<ScanActivity>()
        // A device JSON with a pair code binds the board. A QR holding the plain text hello is
        // then answered with 未识别到二维码.
        pick(c, "从相册选择二维码", qrPng("""{"device_id":"ARMI-0001","pair_code":"PAIR-0001"}"""))
        awaitText(c, "绑定成功")
        pick(c, "从相册选择二维码", qrPng("hello"))
        awaitText(c, "未识别到二维码")
        var mine = emptyList<String>()
        DeviceApi.list { r -> mine = r.getOrThrow().mine.map { it.deviceId } }
        // The bound device must then appear among the account's own devices.
        await("device list") { "ARMI-0001" in mine }
    }

    /** Job 15: nickname saved to the backend; picked image uploaded as avatar. */
    @Test
    fun profileEditSavesFieldsAndAvatar() {
        val a = open<ProfileEditActivity>()
        val nick = views(a.window.decorView).filterIsInstance<EditText>().first()
        await("profile loaded") { nick.text.toString() == "Alice 王" }
        // The padding around the nickname is trimmed before saving, and the company field keeps
        // its value.
        nick.setText("  Alice 新  ")
        click(a, "保存")
        awaitText(a, "已保存")
        assertEquals("Alice 新", me().getString("real_name"))
        assertEquals("Zenrerel Lab", me().getString("company"))

        // Any PNG will do as the picked avatar image; the backend stores it under a /files/ path.
        pick(a, "更换头像", qrPng("avatar"))
        awaitText(a, "头像已更新")
        assertTrue(me().getString("avatar").startsWith("/files/"))
        await("avatar shown") { views(a.window.decorView).any { it is ImageView && it.drawable != null } }
    }

    /**
     * Waits until any ImageView on the screen has a drawable, which is taken as the avatar
     * showing.
     */
    private fun awaitAvatar(a: Activity) =
        await("avatar shown") { views(a.window.decorView).any { it is ImageView && it.drawable != null } }

    /** Job 16: tapping bob in the friend list opens his card by user id; his avatar shows there and on return. */
    @Test
    fun friendListOpensCard() {
        // bob uploads an avatar first, so alice's list and bob's card have one to show. Signing
        // back in as alice follows.
        TestKit.signIn("bob")
        val edit = open<ProfileEditActivity>()
        pick(edit, "更换头像", qrPng("bob"))
        awaitAvatar(edit)
        TestKit.signIn("alice")

        // The controller is kept so the list can later be paused and resumed.
        val list = Robolectric.buildActivity(FriendListActivity::class.java).setup()
        val a = list.get()
        awaitText(a, "共 1 位好友")
        awaitAvatar(a)
        click(a, "Bob 李")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(CardActivity::class.java.name, i.component!!.className)
        // The friend row opens the card by user id, which is 2 for bob.
        assertEquals(2, i.getIntExtra(CardActivity.EXTRA_USER_ID, 0))

        val card = Robolectric.buildActivity(CardActivity::class.java, i).setup().get()
        awaitText(card, "Bob 李")
        // Once the name is shown, no loading placeholder may remain.
        assertFalse(texts(card).toString(), texts(card).any { it.contains("加载中") })
        awaitAvatar(card)
        // Pausing and resuming the list mimics returning from the card, and the avatar must still
        // be shown.
        list.pause().resume()
        awaitAvatar(a)
    }

    /** Job 17: accepting carol's request makes her a friend. */
    @Test
    fun friendRequestAccept() {
        val a = open<FriendRequestsActivity>()
        awaitText(a, "你好，我是 Carol，加个好友吧")
        click(a, "接受")
        awaitText(a, "暂无好友请求")
        // Accepting carol's request adds her to the friend list, after bob.
        assertEquals(listOf("bob", "carol"), friends().map { it.username })
    }

    /** Job 18: bob's card (opened by user id as the friend list does): remark, then remove friend. */
    @Test
    fun cardRemarkAndRemove() {
        val a = open<CardActivity> { putExtra(CardActivity.EXTRA_USER_ID, 2) }
        click(a, "备注")
        // The remark dialog's first EditText takes the new remark, and the positive button saves
        // it.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("老李")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("remark toast") { ShadowToast.getTextOfLatestToast() == "备注已保存" }
        assertEquals("老李", friends().single().remark)

        click(a, "解除好友")
        // Confirming the removal closes the card and leaves no friends.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("card closed") { a.isFinishing }
        assertTrue(friends().isEmpty())
    }

    /** Job 19: no subscription, no orders, no invoices. */
    @Test
    fun billingShowsNothingPaid() {
        val a = open<BillingActivity>()
        // Each empty-state line is awaited in turn, since the billing data loads asynchronously.
        for (t in listOf("暂无生效订阅", "订单（0）", "暂无订单", "发票（0）", "暂无发票")) awaitText(a, t)
    }
}
