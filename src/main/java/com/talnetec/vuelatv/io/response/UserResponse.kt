/*
 * Body of the user call, with the account under data.
 */
package com.talnetec.vuelatv.io.response

import com.talnetec.vuelatv.model.User

data class UserResponse(val data: User)
