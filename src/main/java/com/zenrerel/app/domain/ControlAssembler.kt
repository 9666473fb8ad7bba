/*
 * Turns control intents into pipe-separated command strings wrapped in AssembledCommand. Each
 * function is stateless and independent, and numeric inputs are clamped to fixed ranges before
 * formatting.
 */
package com.zenrerel.app.domain

import org.json.JSONObject

/**
 * 业务意图 → AssembledCommand
 */
object ControlAssembler {

    /**
     * Both axes are clamped to -100..100, so move(150, -7) yields "MOV|100|-7". The duration goes
     * only into params as a JSON "duration" field, never into the string.
     */
    fun move(x: Int, y: Int, durationMs: Long = 600L): AssembledCommand {
        val cx = x.coerceIn(-100, 100)
        val cy = y.coerceIn(-100, 100)
        return AssembledCommand(
            command = "MOV|$cx|$cy",
            params = JSONObject().put("duration", durationMs)
        )
    }

    fun stop(): AssembledCommand = AssembledCommand("S")

    fun light(on: Boolean): AssembledCommand =
        AssembledCommand("LED|${if (on) 1 else 0}")

    fun gpio(gpio: Int, level: Boolean): AssembledCommand =
        AssembledCommand("GPIO|$gpio|${if (level) 1 else 0}")

    fun pinMode(gpio: Int, mode: String): AssembledCommand =
        AssembledCommand("PIN|$gpio|$mode")

    /**
     * Each channel is clamped to 0..255 on its own, e.g. rgb(300, -5, 12) gives "RGB|255|0|12".
     */
    fun rgb(r: Int, g: Int, b: Int): AssembledCommand =
        AssembledCommand(
            "RGB|${r.coerceIn(0, 255)}|${g.coerceIn(0, 255)}|${b.coerceIn(0, 255)}"
        )

    fun ledc(channel: String, on: Boolean): AssembledCommand =
        AssembledCommand("LEDC|$channel|${if (on) 1 else 0}")
}
