/*
 * Fetches a two-day program schedule each time the fragment resumes and shows one day's items in a
 * RecyclerView. Tapping an item opens its link with ACTION_VIEW. onResume starts
 * GetScheduleAsyncTask with this fragment as listener. scheduleReceived parses the body with Gson
 * into a ScheduleModel, keeps it, and renders today's list. Two toggle views switch days: tapping
 * the today view renders today, hides itself and shows the tomorrow view, and the tomorrow view
 * does the reverse. Until a response has been parsed, scheduleModel is uninitialized, so taps only
 * swap the toggles.
 */
package fm.weszlo.android.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fm.weszlo.android.R
import fm.weszlo.android.adapter.AuditionAdapter
import fm.weszlo.android.entity.ScheduleModel
import fm.weszlo.android.net.GetScheduleAsyncTask

class ScheduleFragment : BaseFragment(), GetScheduleAsyncTask.GetScheduleResponseListener, AuditionAdapter.Companion.OnAuditionClickedListener {

    /**
     * Assigned only in scheduleReceived. Both click handlers check isInitialized before reading
     * it.
     */
    private lateinit var scheduleModel: ScheduleModel
    private lateinit var auditionAdapter: AuditionAdapter

    companion object {

        private var ARG_SECTION_NUMBER = "section_number"

        fun newInstance(sectionNumber: Int): ScheduleFragment {
            val fragment = ScheduleFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_schedule, container, false)

        val rl_schedule_today = rootView.findViewById<RelativeLayout>(R.id.rl_schedule_today)
        rl_schedule_today.setOnClickListener{
            if (this::scheduleModel.isInitialized) {
                renderViewForToday(scheduleModel)
            }

            val rlToday = view!!.findViewById<RelativeLayout>(R.id.rl_schedule_today)
            rlToday.visibility = View.GONE

            val rlTomorrow = view!!.findViewById<RelativeLayout>(R.id.rl_schedule_tomorrow)
            rlTomorrow.visibility = View.VISIBLE
        }

        val rl_schedule_tomorrow = rootView.findViewById<RelativeLayout>(R.id.rl_schedule_tomorrow)
        rl_schedule_tomorrow.setOnClickListener{

            if (this::scheduleModel.isInitialized) {
                renderViewForTomorrow(scheduleModel)
            }

            val rlTomorrow = view!!.findViewById<RelativeLayout>(R.id.rl_schedule_tomorrow)
            rlTomorrow.visibility = View.GONE

            val rlToday = view!!.findViewById<RelativeLayout>(R.id.rl_schedule_today)
            rlToday.visibility = View.VISIBLE
        }

        return rootView
    }

    /**
     * A body that is not a schedule prints its stack trace and leaves the list as it was. A
     * response that arrives after the view is gone has nowhere to go.
     */
    override fun scheduleReceived(response: String?) {
        if (view == null) return
        try {
            // The TypeToken subclass carries the full target type to Gson. A malformed body throws
            // a RuntimeException subtype here, before anything is rendered.
            scheduleModel = Gson().fromJson(response, object: TypeToken<ScheduleModel>() {}.type)
            renderViewForToday(scheduleModel)
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }

    override fun auditionClicked(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun onResume() {
        super.onResume()
        // A new task is started on every resume. Each response renders today's list again, even if
        // tomorrow was showing, and the toggles are not reset.
        GetScheduleAsyncTask(this).execute("http://radio.example/ramowka-godzinowa/?json=radio-fm-json")
    }

    /**
     * Builds a new adapter and layout manager for the day's items on every call instead of
     * updating the existing adapter. The tomorrow variant differs only in the list it reads and in
     * not catching IllegalStateException.
     */
    private fun renderViewForToday(scheduleModel: ScheduleModel) {
        try {

            // Set today's schedule list
            auditionAdapter = AuditionAdapter(activity, this)
            // The items are set before the adapter is attached, so the first layout pass already
            // sees them.
            auditionAdapter.auditionList = scheduleModel.today
            view!!.findViewById<RecyclerView>(R.id.rv_auditions).layoutManager = LinearLayoutManager(activity)
            view!!.findViewById<RecyclerView>(R.id.rv_auditions).adapter = auditionAdapter
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    private fun renderViewForTomorrow(scheduleModel: ScheduleModel) {
        // Set tomorrows schedule list
        auditionAdapter = AuditionAdapter(activity, this)
        auditionAdapter.auditionList = scheduleModel.tomorrow
        view!!.findViewById<RecyclerView>(R.id.rv_auditions).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.rv_auditions).adapter = auditionAdapter
    }
}
