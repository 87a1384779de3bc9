/*
 * JSON body of the recover call, holding the email as typed.
 */
package com.talnetec.vuelatv.io.send

data class RecoverBody(val email: String)
