package com.zenrerel.app.ui.panel

import android.content.Context

/** 按 panel_type 选面板：vehicle / legacy_car → 小车，camera → 摄像头，其余 → GPIO。 */
object PanelFactory {
    fun create(ctx: Context, panelType: String?): Panel = when (panelType) {
        "vehicle", "legacy_car" -> VehiclePanel(ctx)
        "camera" -> CameraPanel(ctx)
        else -> GpioPanel(ctx)
    }
}
