/*
 * JSON body of register; Gson uses property names as keys, hence first_name.
 */
package com.talnetec.vuelatv.io.send

data class RegisterBody(val first_name: String, val email: String, val password: String)
