/*
 * Sends avatar bytes through ApiClient under the form field "file" and hands the caller the
 * response url, or the failure unchanged.
 */
package com.zenrerel.app.data.remote

object AttachmentApi {
    /** 上传头像；成功返回 data 中的 url。 */
    fun uploadAvatar(bytes: ByteArray, fileName: String, mime: String, cb: (Result<String?>) -> Unit) {
        ApiClient.upload("file", fileName, bytes, mime) { res ->
            res.fold(
                onSuccess = { cb(Result.success(it?.optString("url"))) },
                onFailure = { cb(Result.failure(it)) }
            )
        }
    }
}
