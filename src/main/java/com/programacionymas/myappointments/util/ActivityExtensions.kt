/*
 * Toast helpers: one takes any Context, and the Activity extension passes itself.
 */
package com.programacionymas.myappointments.util

import android.app.Activity
import android.content.Context
import android.widget.Toast

fun toast(context: Context, message: CharSequence) =
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

fun Activity.toast(message: CharSequence) = toast(this, message)
