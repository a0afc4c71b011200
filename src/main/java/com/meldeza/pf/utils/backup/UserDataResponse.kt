/*
 * Holds one backup file's name, URL and Long size, mapped by Gson from matching JSON keys.
 */
package com.meldeza.pf.utils.backup

import com.google.gson.annotations.SerializedName

data class UserDataResponse(
    @SerializedName("fileName") val fileName: String,
    @SerializedName("url") val url: String,
    @SerializedName("size") val size: Long
)
