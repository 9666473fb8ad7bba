/*
 * Exception that pairs a numeric code with its message.
 */
package com.zenrerel.app.data.remote

class ApiException(val code: Int, message: String) : Exception(message)
