/*
 * Writes an error line to standard error: the message, a space, then the throwable's toString.
 */
package com.eltenix.analytics.internal.logger

object Logger {
    fun error(message: String, ex: Throwable) {
        System.err.println("$message $ex")
    }
}
