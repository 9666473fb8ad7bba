/*
 * Holds one device command string plus optional JSON parameters, as built by ControlAssembler.
 */
package com.zenrerel.app.domain

import org.json.JSONObject

data class AssembledCommand(
    val command: String,
    val params: JSONObject? = null
)
