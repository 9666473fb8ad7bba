/*
 * Contract a device control panel fulfils: it supplies its view, is bound to a device together
 * with a sender that dispatches its assembled commands, receives telemetry updates, and is
 * released when done.
 */
package com.zenrerel.app.ui.panel

import android.view.View
import com.zenrerel.app.data.remote.dto.DeviceDto
import com.zenrerel.app.data.remote.dto.TelemetryDto
import com.zenrerel.app.domain.AssembledCommand

/** 控制面板：ControlActivity 按设备类型挂载，面板产生的指令交给 sender 下发。 */
interface Panel {
    fun view(): View
    fun bind(device: DeviceDto, sender: (AssembledCommand) -> Unit)
    fun onTelemetry(t: TelemetryDto)
    fun release()
}
