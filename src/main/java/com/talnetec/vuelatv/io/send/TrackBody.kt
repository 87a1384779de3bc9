package com.talnetec.vuelatv.io.send

/** A view report: the channel watched, the device type and the device's MANUFACTURER-MODEL. */
data class TrackBody(val channel: String, val device: String, val model: String)
