/*
 * Lists the user's friends as tappable cards. onCreate only builds the empty layout; onResume
 * fetches from FriendApi, sets the friend count, clears the container and adds one card per friend
 * with avatar and display name. Tapping a card opens CardActivity with that friend's id.
 */
package com.zenrerel.app.ui.friends

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenrerel.app.R
import com.zenrerel.app.data.remote.FriendApi
import com.zenrerel.app.ui.profile.CardActivity
import com.zenrerel.app.ui.widget.UiKit

/** 我的好友：点一行打开名片。 */
class FriendListActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.page_bg)) }
        root.addView(UiKit.appBar(ctx, "我的好友", showBack = true) { finish() })
        status = UiKit.text(ctx, "", 13f, getColor(R.color.sub)).apply { setPadding(UiKit.dp(ctx, 12), 0, 0, 0) }
        root.addView(status)
        container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(UiKit.dp(ctx, 12), 0, UiKit.dp(ctx, 12), 0) }
        root.addView(ScrollView(ctx).apply { addView(container) })
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Fetching in onResume means changes made on the card screen, such as a new remark, show
        // when the user comes back.
        FriendApi.list { r ->
            r.onSuccess { list ->
                status.text = "共 ${list.size} 位好友"
                // Clearing before re-adding stops each resume from appending a second copy of the
                // list.
                container.removeAllViews()
                list.forEach { f ->
                    val name = f.remark?.takeIf { it.isNotBlank() } ?: f.realName?.takeIf { it.isNotBlank() } ?: f.username
                    container.addView(UiKit.card(this).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        // The same chosen name feeds the avatar's first-letter fallback.
                        addView(UiKit.avatar(context, name, 40, f.avatar))
                        addView(UiKit.text(context, name, 15f).apply { setPadding(UiKit.dp(context, 12), 0, 0, 0) })
                        setOnClickListener { startActivity(Intent(context, CardActivity::class.java).putExtra(CardActivity.EXTRA_USER_ID, f.id)) }
                    })
                }
            }.onFailure { status.text = it.message ?: "加载失败" }
        }
    }
}
