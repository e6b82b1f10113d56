/*
 * Holds one broadcast whose name, date and link are required, while three nullable playback fields
 * sit outside the constructor.
 */
package fm.weszlo.android.entity

import com.google.gson.annotations.SerializedName

data class BroadcastModel(
        val name: String,
        val date: String,
        val link: String
) {
    /**
     * Gson reads the snake_case keys iframe_url, soundcloud_id and stream_url into these
     * properties, which start as null when the JSON lacks them.
     */
    @SerializedName("iframe_url")
    var iFrameUrl: String? = null
    @SerializedName("soundcloud_id")
    var soundcloudId: String? = null
    @SerializedName("stream_url")
    var streamUrl: String? = null
}
