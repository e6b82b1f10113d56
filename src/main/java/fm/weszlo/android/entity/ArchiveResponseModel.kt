/*
 * Wraps the terms array of a JSON response as a list of ArchiveModel entries.
 */
package fm.weszlo.android.entity

data class ArchiveResponseModel(
        val terms: List<ArchiveModel>
)
