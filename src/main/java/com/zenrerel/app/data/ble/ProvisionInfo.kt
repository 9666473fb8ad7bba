/*
 * Groups four string values into one immutable value with generated equality, copy and
 * destructuring.
 */
package com.zenrerel.app.data.ble

data class ProvisionInfo(
    val dno: String,
    val pair: String,
    val nonce: String,
    val fv: String,
)
