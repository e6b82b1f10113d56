/*
 * Lists broadcasts with title, date and time, and reports the tapped BroadcastModel to
 * OnBroadcastListener. Date and time are both cut by character index from a single date string
 * with a fixed layout.
 */
package fm.weszlo.android.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import fm.weszlo.android.R
import fm.weszlo.android.entity.BroadcastModel

class BroadcastAdapter(private val context: Context, private val onBroadcastListener: OnBroadcastListener):
    RecyclerView.Adapter<BroadcastAdapter.CustomViewHolder>() {
    lateinit var broadcastList: List<BroadcastModel>

    override fun getItemCount(): Int {
        return broadcastList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view =  LayoutInflater.from(context).inflate(R.layout.row_broadcast, null)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // Unlike the audition titles, the parsed Spanned is kept here, so inline formatting such
        // as bold survives in the row.
        holder.tv_title.text = Html.fromHtml(broadcastList[position].name)
        // date is expected as "yyyy-MM-dd HH:mm..."; show "MM-dd" and "HH:mm"
        holder.tv_date.text = broadcastList[position].date.substring(5, 10)
        // substring's end index is exclusive, so 11..16 takes the five characters "HH:mm". A date
        // string shorter than 16 characters throws StringIndexOutOfBoundsException here.
        holder.tv_time.text = broadcastList[position].date.substring(11, 16)
        // The listener receives the whole model rather than just a link, and the position is the
        // one captured at bind time.
        holder.rl_row.setOnClickListener { onBroadcastListener.broadcastClicked(broadcastList[position]) }
    }

    inner class CustomViewHolder(view:View): RecyclerView.ViewHolder(view) {
        val tv_title: TextView = view.findViewById(R.id.tv_title)
        val tv_date: TextView = view.findViewById(R.id.tv_date)
        val tv_time: TextView = view.findViewById(R.id.tv_time)
        val rl_row: RelativeLayout = view.findViewById(R.id.rl_row)
    }

    companion object {
        interface OnBroadcastListener {
            fun broadcastClicked(broadcastModel: BroadcastModel)
        }
    }
}
