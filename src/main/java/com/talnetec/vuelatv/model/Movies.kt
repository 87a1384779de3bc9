/*
 * A channel and its category as Gson reads them; both are Serializable, so a whole channel can
 * travel as an Intent extra.
 */
package com.talnetec.vuelatv.model

import java.io.Serializable

/** A channel; passed to PlaybackActivity as the "Movie" extra. */
data class Movies(
    val id: Int,
    val number: String,
    val title: String,
    val description: String,
    val videoUrl: String,
    val cardImageUrl: String,
    val category: Category?
) : Serializable

data class Category(val id: Int, val name: String) : Serializable
