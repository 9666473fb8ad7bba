/*
 * Fixed string codes for a friendship state between two users, including pending requests in each
 * direction.
 */
package com.zenrerel.app.data.remote.dto

/**
 * 好友关系常量。
 */
object Relation {
    const val FRIEND = "friend"
    const val PENDING_OUT = "pending_out"
    const val PENDING_IN = "pending_in"
    const val NONE = "none"
    const val BLOCKED = "blocked"
    const val SELF = "self"
}
