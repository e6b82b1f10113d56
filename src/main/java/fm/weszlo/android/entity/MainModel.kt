/*
 * Holds a status string, the track read from the JSON key current_track, and a history list of
 * TrackModel entries.
 */
package fm.weszlo.android.entity

import com.google.gson.annotations.SerializedName

data class MainModel(
        val status: String,
        @SerializedName("current_track") val currentTrack: TrackModel,
        val history: List<TrackModel>
)
