/*
 * Gson model of the upload endpoint's reply, holding its "message" field.
 */
package com.meldeza.pf.utils.backup

import com.google.gson.annotations.SerializedName

data class UploadResponse(@SerializedName("message") val message: String)
