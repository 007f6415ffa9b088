/*
 * Exception that carries a numeric status and an optional body text, which defaults to empty.
 */
package com.cynoro.tasks.data

class ApiException(val status: Int, message: String, val body: String = "") : Exception(message)
