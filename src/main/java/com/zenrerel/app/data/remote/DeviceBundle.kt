/*
 * Pairs the owned and shared device lists with their two total counts.
 */
package com.zenrerel.app.data.remote

import com.zenrerel.app.data.remote.dto.DeviceDto

data class DeviceBundle(
    val mine: List<DeviceDto>,
    val shared: List<DeviceDto>,
    val total: Int,
    val sharedTotal: Int,
)
