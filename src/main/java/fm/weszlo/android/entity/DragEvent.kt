package fm.weszlo.android.entity

/**
 * milliseconds defaults to null, so an event may carry no time value.
 */
data class DragEvent(val playRadio: Boolean, val milliseconds: Int? = null)
