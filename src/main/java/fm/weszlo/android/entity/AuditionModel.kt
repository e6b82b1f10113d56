/*
 * Holds one audition listing; live is a mutable, nullable field kept outside the constructor,
 * declared with an empty-string default.
 */
package fm.weszlo.android.entity

data class AuditionModel(val feature: Boolean, val link: String, val time: String, val title: String, val term: String) {
    var live: String? = ""
}
