/*
 * Playback state event; any field left out defaults to null.
 */
package fm.weszlo.android.entity

data class MessageEvent(
    val playing: Boolean? = null,
    val duration: Long? = null,
    val currentTime: Long? = null
)
