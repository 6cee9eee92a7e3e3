/*
 * News item as the server's JSON gives it. It is parcelled whole into the gallery screen's Intent,
 * and the videos screen looks it up by id.
 */
package com.zalroria.liverpoolfc.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.util.Date

@Parcelize
data class News(
    var id: Long = 0,
    var title: String = "",
    var source: String = "",
    var date: Date? = null,
    var image: String = "",
    var images: MutableList<String> = ArrayList(),
    var videos: List<String> = ArrayList(),
    var iCount: Int = 0,
    var vCount: Int = 0,
    var scCount: Int = 0,
    var recommended: Boolean = false
) : Parcelable
