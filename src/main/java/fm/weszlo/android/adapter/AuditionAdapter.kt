/*
 * Lists scheduled auditions, each row showing time, term and title, and styles each row from its
 * entry. A row tap sends that entry's link to OnAuditionClickedListener. Entries flagged feature
 * get the future colour on the time text. Entries whose live string is "true" show the live label,
 * an accent background and white time text. The live styling runs after the feature check, so its
 * white overrides the future colour.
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
import fm.weszlo.android.entity.AuditionModel

class AuditionAdapter(private val context: Context, private val onAuditionClickedListener: OnAuditionClickedListener)
    : RecyclerView.Adapter<AuditionAdapter.CustomViewHolder>() {
    /**
     * Every callback below reads this list, so it must be set before the RecyclerView lays out
     * rows.
     */
    lateinit var auditionList: List<AuditionModel>

    override fun getItemCount(): Int {
        return auditionList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_audition, null)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.root_audition.setOnClickListener {
            onAuditionClickedListener.auditionClicked(auditionList[position].link)
        }

        if (auditionList[position].feature) {
            holder.tv_audition_time.setTextColor(context.resources.getColor(R.color.future))
        }

        // live is compared as text, so only the exact lowercase string "true" counts; "True" or
        // "1" leave the row unstyled.
        if (auditionList[position].live == "true") {
            holder.tv_audition_live.visibility = View.VISIBLE
            holder.rl_audition_hour.setBackgroundColor(context.resources.getColor(R.color.colorAccent))
            holder.tv_audition_time.setTextColor(context.resources.getColor(R.color.white))
        }

        // The styling above is only ever added and never reset. Keeping this holder out of the
        // recycle pool stops one row's live or feature colours from reappearing on a different
        // entry bound to the same views.
        holder.setIsRecyclable(false)
        holder.tv_audition_time.text = auditionList[position].time
        holder.tv_author.text = auditionList[position].term
        // fromHtml decodes entities and tags, and toString drops the resulting spans, so a title
        // such as "A &amp; B" shows as plain "A & B".
        holder.tv_title.text = Html.fromHtml(auditionList[position].title).toString()
    }

    inner class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root_audition: RelativeLayout = view.findViewById(R.id.root_audition)
        val tv_audition_time: TextView = view.findViewById(R.id.tv_audition_time)
        val tv_audition_live: TextView = view.findViewById(R.id.tv_audition_live)
        val rl_audition_hour: RelativeLayout = view.findViewById(R.id.rl_audition_hour)
        val tv_author: TextView = view.findViewById(R.id.tv_author)
        val tv_title: TextView = view.findViewById(R.id.tv_title)
    }

    companion object {
        interface OnAuditionClickedListener {
            fun auditionClicked(url: String)
        }
    }

}
