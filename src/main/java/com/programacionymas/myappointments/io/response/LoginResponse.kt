package com.programacionymas.myappointments.io.response

import com.talnetec.vuelatv.model.User

/** message is "Usuario correcto" when the login succeeds; access then holds the token. */
data class LoginResponse(val message: String, val access: String, val data: User)
