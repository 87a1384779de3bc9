/*
 * The one-field body that the register, recover and track calls return.
 */
package com.programacionymas.myappointments.io.response

data class SimpleResponse(val message: String)
