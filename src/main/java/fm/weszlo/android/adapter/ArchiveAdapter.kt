/*
 * Shows archive entries as rows with a name and a Glide-loaded image, and turns a row tap into a
 * network fetch. A tap first calls archiveClicked on the OnArchiveListener. It then runs
 * GetBroadcastAsyncTask on that row's linkJson, with the adapter itself as the response listener.
 * broadcastReceived passes the fetched string back to the same listener through broadcastLoaded.
 */
package fm.weszlo.android.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import fm.weszlo.android.R
import fm.weszlo.android.entity.ArchiveModel
import fm.weszlo.android.net.GetBroadcastAsyncTask

class ArchiveAdapter(private val context: Context, private val onArchiveListener:
    OnArchiveListener):
    RecyclerView.Adapter<ArchiveAdapter.CustomViewHolder>(), GetBroadcastAsyncTask.GetBroadcastResponseListener {
    /**
     * This must be assigned before the RecyclerView asks for the item count, because reading an
     * unassigned lateinit throws.
     */
    lateinit var archiveList: List<ArchiveModel>

    override fun getItemCount(): Int {
        return archiveList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_archive, null)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.tv_author.text = archiveList[position].name

        // DiskCacheStrategy.ALL keeps both the downloaded and the transformed image on disk, so
        // rebinding a row reuses the cached image instead of downloading it again.
        Glide.with(context).load(archiveList[position].image)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.iv_archive)

        holder.rl_row.setOnClickListener {
            onArchiveListener.archiveClicked()
            // The lambda captures the position passed at bind time, so the link fetched is the one
            // the row showed when it was last bound.
            GetBroadcastAsyncTask(this).execute(archiveList[position].linkJson)

        }
    }

    /**
     * GetBroadcastAsyncTask calls this with the fetched body, which is forwarded unchanged.
     */
    override fun broadcastReceived(response: String) {

        onArchiveListener.broadcastLoaded(response)
    }

    inner class CustomViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tv_author: TextView = view.findViewById(R.id.tv_author)
        val iv_archive: ImageView = view.findViewById(R.id.iv_archive)
        val rl_row: RelativeLayout = view.findViewById(R.id.rl_row)
    }

    companion object {
        interface OnArchiveListener {
            fun archiveClicked()
            fun broadcastLoaded(response: String)
        }
    }
}
