package com.talnetec.vuelatv.model

/** activate: the last day of the membership as yyyy-MM-dd, or null without one. */
data class User(val first_name: String, val activate: String?)
