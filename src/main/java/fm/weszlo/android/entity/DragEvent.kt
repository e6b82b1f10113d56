package fm.weszlo.android.entity

/**
 * percent is the seek bar's position from 0 to 100. It defaults to null, so an event may carry
 * none.
 */
data class DragEvent(val playRadio: Boolean, val percent: Int? = null)
