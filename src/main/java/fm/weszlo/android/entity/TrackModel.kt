/*
 * Track title plus start time and artwork URLs, which Gson maps from the snake_case JSON keys
 * given in SerializedName.
 */
package fm.weszlo.android.entity

import com.google.gson.annotations.SerializedName

data class TrackModel(val title: String) {
    @SerializedName("start_time")
    var startTime: String = ""

    @SerializedName("artwork_url")
    var imageUrl: String = ""

    @SerializedName("artwork_url_large")
    var imageUrlLarge: String = ""
}
