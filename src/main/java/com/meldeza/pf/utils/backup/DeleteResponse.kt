/*
 * Gson model of the delete endpoint's reply, holding its "message" field.
 */
package com.meldeza.pf.utils.backup

import com.google.gson.annotations.SerializedName

data class DeleteResponse(@SerializedName("message") val message: String)
