/*
 * Fetches the discover-page overview with a POST carrying an empty JSON body, then parses the
 * reply into DiscoverOverviewDto.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.DiscoverOverviewDto
import org.json.JSONObject

/** 发现页概览。 */
object DiscoverApi {

    fun overview(cb: (Result<DiscoverOverviewDto>) -> Unit) {
        ApiClient.call("POST", "discover/overview", JSONObject(), false) { r ->
            cb(r.map { DiscoverOverviewDto.from(it) })
        }
    }
}
