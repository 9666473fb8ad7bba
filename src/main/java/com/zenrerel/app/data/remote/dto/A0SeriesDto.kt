/*
 * Parses a series payload and hands each element of the points array, and the latest object, to
 * A0Point.from.
 */
package com.zenrerel.app.data.remote.dto

import org.json.JSONObject

/**
 * A0 series payload: the sample `points`, an optional `latest` point
 * and the ADC scaling values.
 */
data class A0SeriesDto(
    val points: List<A0Point>,
    val latest: A0Point?,
    val a0Max: Int,
    val vrefMv: Int,
    val secs: Int,
) {
    companion object {
        fun from(j: JSONObject?): A0SeriesDto? {
            // Null input yields null, not an empty series.
            if (j == null) return null
            val arr = j.optJSONArray("points")
            // A missing points array gives an empty list, while an element that is not an object
            // makes getJSONObject throw.
            val points = arr?.let { a ->
                (0 until a.length()).map { A0Point.from(a.getJSONObject(it)) }
            } ?: emptyList()
            // Missing scaling keys fall back to 1023, 3300 and 30.
            return A0SeriesDto(
                points  = points,
                latest  = j.optJSONObject("latest")?.let { A0Point.from(it) },
                a0Max   = j.optInt("a0_max",  1023),
                vrefMv  = j.optInt("vref_mv", 3300),
                secs    = j.optInt("secs",    30),
            )
        }
    }
}
