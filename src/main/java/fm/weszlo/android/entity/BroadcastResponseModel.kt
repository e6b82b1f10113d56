/*
 * Groups one ArchiveModel with a list of BroadcastModel entries read from the same response.
 */
package fm.weszlo.android.entity

data class BroadcastResponseModel(
        val archiveModel: ArchiveModel,
        val broadcasts: List<BroadcastModel>
)
