/*
 * Event holding a single string id, compared by value as a data class.
 */
package fm.weszlo.android.entity

data class QuestionEvent(val id: String)
