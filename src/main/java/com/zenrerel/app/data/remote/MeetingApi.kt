/*
 * Wraps the meeting endpoints of the remote API behind callback methods, keeping no state of its
 * own. Each method builds a JSONObject payload, posts it through ApiClient.call, or
 * ApiClient.callArray for list endpoints, and hands the Result to the callback. On success the
 * JSON is either turned into a DTO (MeetingSnapshotDto.from, MeetingMsgDto.listOf,
 * MineRoomDto.listOf) or passed on as the raw JSONObject. Result.map changes only a success, so
 * failures reach the callback unchanged. Optional arguments are left out of the payload rather
 * than sent as null.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.MeetingMsgDto
import com.zenrerel.app.data.remote.dto.MeetingSnapshotDto
import com.zenrerel.app.data.remote.dto.MineRoomDto
import org.json.JSONObject

/** REST API for meetings. */
object MeetingApi {

    fun create(
        deviceId: Int,
        name: String? = null,
        maxMembers: Int = 4,
        password: String? = null,
        waitingRoom: Boolean? = null,
        cb: (Result<MeetingSnapshotDto?>) -> Unit,
    ) {
        // device_id and max_members are always sent, and max_members defaults to 4. name and
        // password are added only when they are neither null nor blank, so a name of "  " is not
        // sent at all.
        val payload = JSONObject().apply {
            put("device_id", deviceId)
            put("max_members", maxMembers)
            if (!name.isNullOrBlank()) put("name", name)
            if (!password.isNullOrBlank()) put("password", password)
            // A non-null flag is encoded as the integer 1 or 0. A null flag leaves the
            // waiting_room key out.
            if (waitingRoom != null) put("waiting_room", if (waitingRoom) 1 else 0)
        }
        // The response object becomes a MeetingSnapshotDto only when the call succeeds.
        ApiClient.call("POST", "meeting/create", payload) { cb(it.map { o -> MeetingSnapshotDto.from(o) }) }
    }

    fun join(roomCode: String, password: String? = null, cb: (Result<JSONObject?>) -> Unit) {
        val payload = JSONObject().apply {
            // The code is trimmed first, so " AB12 " is sent as "AB12". A blank password is
            // dropped.
            put("room_code", roomCode.trim())
            if (!password.isNullOrBlank()) put("password", password)
        }
        // No DTO is built here, so callers read the raw response object.
        ApiClient.call("POST", "meeting/join", payload) { cb(it) }
    }

    fun leave(roomId: Int, cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "meeting/leave", JSONObject().put("room_id", roomId)) { cb(it) }
    }

    fun close(roomId: Int, cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "meeting/close", JSONObject().put("room_id", roomId)) { cb(it) }
    }

    fun info(roomId: Int, cb: (Result<MeetingSnapshotDto>) -> Unit) {
        ApiClient.call("POST", "meeting/info", JSONObject().put("room_id", roomId)) {
            cb(it.mapCatching { o -> MeetingSnapshotDto.from(o) ?: error("控制室数据为空") })
        }
    }

    fun messages(roomId: Int, lastId: Int = 0, cb: (Result<List<MeetingMsgDto>>) -> Unit) {
        // Both keys are always sent, and last_id is 0 unless the caller passes another value.
        val payload = JSONObject().put("room_id", roomId).put("last_id", lastId)
        // callArray is used because this endpoint yields an array, which MeetingMsgDto.listOf
        // turns into a list.
        ApiClient.callArray("POST", "meeting/messages", payload) { cb(it.map { a -> MeetingMsgDto.listOf(a) }) }
    }

    fun send(roomId: Int, type: String, body: String? = null, attachUrl: String? = null,
             meta: JSONObject? = null, cb: (Result<JSONObject?>) -> Unit) {
        val payload = JSONObject().apply {
            put("room_id", roomId)
            put("type", type)
            // Blank body or attachUrl values are omitted. meta is nested as a JSON object when
            // present.
            if (!body.isNullOrBlank()) put("body", body)
            if (!attachUrl.isNullOrBlank()) put("attach_url", attachUrl)
            if (meta != null) put("meta", meta)
        }
        ApiClient.call("POST", "meeting/send", payload) { cb(it) }
    }

    fun controlRequest(roomId: Int, cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "meeting/control_request", JSONObject().put("room_id", roomId)) { cb(it) }
    }

    /**
     * Of the control calls, only grant returns a snapshot. Request, deny and release return the
     * raw response object.
     */
    fun controlGrant(roomId: Int, targetUserId: Int, cb: (Result<MeetingSnapshotDto?>) -> Unit) {
        val payload = JSONObject().put("room_id", roomId).put("target_user_id", targetUserId)
        ApiClient.call("POST", "meeting/control_grant", payload) { cb(it.map { o -> MeetingSnapshotDto.from(o) }) }
    }

    fun controlDeny(roomId: Int, targetUserId: Int, cb: (Result<JSONObject?>) -> Unit) {
        val payload = JSONObject().put("room_id", roomId).put("target_user_id", targetUserId)
        ApiClient.call("POST", "meeting/control_deny", payload) { cb(it) }
    }

    fun controlRelease(roomId: Int, cb: (Result<JSONObject?>) -> Unit) {
        ApiClient.call("POST", "meeting/control_release", JSONObject().put("room_id", roomId)) { cb(it) }
    }

    fun kick(roomId: Int, targetUserId: Int, cb: (Result<MeetingSnapshotDto?>) -> Unit) {
        val payload = JSONObject().put("room_id", roomId).put("target_user_id", targetUserId)
        ApiClient.call("POST", "meeting/kick", payload) { cb(it.map { o -> MeetingSnapshotDto.from(o) }) }
    }

    fun mine(cb: (Result<List<MineRoomDto>>) -> Unit) {
        // The payload is an empty object, since this call takes no arguments.
        ApiClient.callArray("POST", "meeting/mine", JSONObject()) { cb(it.map { a -> MineRoomDto.listOf(a) }) }
    }

    /** Emergency stop with a control lock of [lockSec] seconds. Returns a snapshot. */
    fun emergencyStop(roomId: Int, lockSec: Int = 30, cb: (Result<MeetingSnapshotDto?>) -> Unit) {
        // lockSec is sent unchanged with no range check, and it defaults to 30.
        val payload = JSONObject().put("room_id", roomId).put("lock_sec", lockSec)
        ApiClient.call("POST", "meeting/emergency_stop", payload) { cb(it.map { o -> MeetingSnapshotDto.from(o) }) }
    }

    /** Promote/demote a co-host. Returns a snapshot. */
    fun setCohost(roomId: Int, targetUserId: Int, on: Boolean, cb: (Result<MeetingSnapshotDto?>) -> Unit) {
        // on is encoded as 1 or 0, the same way as in mute.
        val payload = JSONObject().put("room_id", roomId).put("target_user_id", targetUserId).put("on", if (on) 1 else 0)
        ApiClient.call("POST", "meeting/set_cohost", payload) { cb(it.map { o -> MeetingSnapshotDto.from(o) }) }
    }

    /** Mute/unmute a member. Returns a snapshot. */
    fun mute(roomId: Int, targetUserId: Int, on: Boolean, cb: (Result<MeetingSnapshotDto?>) -> Unit) {
        val payload = JSONObject().put("room_id", roomId).put("target_user_id", targetUserId).put("on", if (on) 1 else 0)
        ApiClient.call("POST", "meeting/mute", payload) { cb(it.map { o -> MeetingSnapshotDto.from(o) }) }
    }

    /** Room settings (waiting room on/off). Returns a snapshot. */
    fun settings(roomId: Int, waitingRoom: Boolean? = null, cb: (Result<MeetingSnapshotDto?>) -> Unit) {
        val payload = JSONObject().put("room_id", roomId)
        // Here waiting_room is put as a JSON boolean, whereas create sends 1 or 0. A null value
        // leaves only room_id in the payload.
        if (waitingRoom != null) payload.put("waiting_room", waitingRoom)
        ApiClient.call("POST", "meeting/settings", payload) { cb(it.map { o -> MeetingSnapshotDto.from(o) }) }
    }

    /** Approve or deny a waiting visitor. Returns a snapshot. */
    fun waitingDecide(roomId: Int, targetUserId: Int, approve: Boolean, cb: (Result<MeetingSnapshotDto?>) -> Unit) {
        // approve is encoded as 1 or 0, and the resulting snapshot is passed back to the callback.
        val payload = JSONObject().put("room_id", roomId).put("target_user_id", targetUserId).put("approve", if (approve) 1 else 0)
        ApiClient.call("POST", "meeting/waiting_decide", payload) { cb(it.map { o -> MeetingSnapshotDto.from(o) }) }
    }
}
