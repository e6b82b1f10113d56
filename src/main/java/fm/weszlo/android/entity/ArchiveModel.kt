/*
 * Gson builds one archive term from JSON, mapping the keys term_id and link_json onto id and
 * linkJson.
 */
package fm.weszlo.android.entity

import com.google.gson.annotations.SerializedName

data class ArchiveModel(
        @SerializedName("term_id") val id: Int,
        val name: String,
        val slug: String,
        val description: String,
        val image: String,
        val link: String,
        @SerializedName("link_json") val linkJson: String
)
