/*
 * JSON body of both servers' login calls.
 */
package com.talnetec.vuelatv.io.send

data class LoginBody(val email: String, val password: String)
