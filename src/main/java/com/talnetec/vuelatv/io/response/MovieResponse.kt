/*
 * Body of the channel list call; Gson fills channels from its JSON.
 */
package com.talnetec.vuelatv.io.response

import com.talnetec.vuelatv.model.Movies

data class MovieResponse(val channels: List<Movies>)
