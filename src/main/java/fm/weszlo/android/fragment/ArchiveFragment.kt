/*
 * Shows the archive's programmes and then one programme's broadcasts in the same RecyclerView, and
 * starts playback of a tapped broadcast. Creating the view starts a fetch whose body comes back in
 * archiveReceived on the main thread. That method parses it with Gson, keeps the model in
 * archiveResponseModel and renders the programme list. The adapters' callbacks then show the
 * progress bar, swap in the broadcast list along with the back row, or start the player service.
 * The back row re-renders the kept programme model without fetching again. The host activity must
 * implement OnArchiveListener, which onAttach enforces, and it is told after each playback start.
 */
package fm.weszlo.android.fragment

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fm.weszlo.android.Constants
import fm.weszlo.android.R
import fm.weszlo.android.adapter.ArchiveAdapter
import fm.weszlo.android.adapter.BroadcastAdapter
import fm.weszlo.android.entity.ArchiveResponseModel
import fm.weszlo.android.entity.BroadcastModel
import fm.weszlo.android.entity.BroadcastResponseModel
import fm.weszlo.android.net.GetArchiveAsyncTask
import fm.weszlo.android.service.ExoPlayerJobService
import fm.weszlo.android.service.ExoPlayerService

/**
 * Lists the archive's programmes; tapping one lists its broadcasts, and tapping a broadcast plays
 * it in the player service. The back row returns to the programmes.
 */
class ArchiveFragment : BaseFragment(), GetArchiveAsyncTask.GetArchiveResponseListener,
        ArchiveAdapter.Companion.OnArchiveListener, BroadcastAdapter.Companion.OnBroadcastListener {

    /**
     * Last programme list that parsed successfully. It stays uninitialized until the first good
     * body arrives, which is why the back row checks isInitialized before using it.
     */
    private lateinit var archiveResponseModel: ArchiveResponseModel
    /**
     * Host activity, cast in onAttach. broadcastClicked calls it only after it has asked for the
     * player service.
     */
    private lateinit var onArchiveListener: OnArchiveListener

    companion object {

        /**
         * Bundle key under which newInstance stores the section number.
         */
        private var ARG_SECTION_NUMBER = "section_number"

        /**
         * The section number travels in the arguments Bundle, so the value survives when the
         * framework recreates the fragment.
         */
        fun newInstance(sectionNumber: Int): ArchiveFragment {
            val fragment = ArchiveFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }

        /**
         * The host activity must implement this, otherwise onAttach throws.
         */
        interface OnArchiveListener {
            fun archivePlayed(broadcastModel: BroadcastModel)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_archive, container, false)

        rootView.findViewById<RecyclerView>(R.id.rv_archive).layoutManager = LinearLayoutManager(activity)
        // Before any programme list has parsed, tapping the back row does nothing.
        rootView.findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            if (this::archiveResponseModel.isInitialized) {
                renderArchives(archiveResponseModel)
            }
        }

        // Every view creation fetches the list again. The result reaches archiveReceived only if
        // the fetch succeeds.
        GetArchiveAsyncTask(this).execute(Constants.ARCHIVE_TERMS_URL)

        return rootView
    }

    /**
     * On a failed cast, the ClassCastException is rethrown with a message naming the activity, so
     * a wrong host fails at attach time rather than at the first tap.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        try {
            onArchiveListener = activity as OnArchiveListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnArchiveListener")
        }
    }

    override fun archiveReceived(response: String) {
        // A response that arrives after the view is gone has nowhere to go.
        if (view == null) return
        try {
            // A body Gson rejects, such as "" or "<html>", throws a RuntimeException that the
            // catch below logs. In that case the old model and the old list stay as they were.
            archiveResponseModel = Gson().fromJson(response, object : TypeToken<ArchiveResponseModel>() {}.type)
            renderArchives(archiveResponseModel)
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the spinner while a programme's broadcasts load. broadcastLoaded hides it again. Uses
     * view!!, so it assumes the view exists.
     */
    override fun archiveClicked() {
        view!!.findViewById<ProgressBar>(R.id.pb_loading).visibility = View.VISIBLE
    }

    /**
     * Replaces the programme list with the broadcasts and shows the back row. A late response
     * after the view is gone is dropped.
     */
    override fun broadcastLoaded(response: String) {
        if (view == null) return
        try {
            val broadcastResponseModel: BroadcastResponseModel =
                    Gson().fromJson(response, object : TypeToken<BroadcastResponseModel>() {}.type)
            val broadcastAdapter = BroadcastAdapter(activity, this)
            broadcastAdapter.broadcastList = broadcastResponseModel.broadcasts
            view!!.findViewById<RecyclerView>(R.id.rv_archive).adapter = broadcastAdapter
            view!!.findViewById<RelativeLayout>(R.id.rl_back).visibility = View.VISIBLE
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        // Placed outside the try, so the spinner hides even when parsing fails. In that case the
        // programme list stays on screen.
        view!!.findViewById<ProgressBar>(R.id.pb_loading).visibility = View.GONE
    }

    /**
     * A broadcast without a stream URL only shows a toast: no service starts and the host is not
     * told, so the footer stays as it was.
     */
    override fun broadcastClicked(broadcastModel: BroadcastModel) {
        val streamUrl = broadcastModel.streamUrl
        if (streamUrl == null) {
            showToastMessage(getString(R.string.archive_no_stream))
            return
        }
        // The same service class and start call as MainActivity uses on this API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, startForegroundService obliges the started service to call
            // startForeground shortly afterwards.
            val intent = Intent(activity.applicationContext, ExoPlayerJobService::class.java)
            intent.putExtra(Constants.EXTRA_STREAM, streamUrl)
            activity.applicationContext.startForegroundService(intent)
        } else {
            val intent = Intent(activity.applicationContext, ExoPlayerService::class.java)
            intent.putExtra(Constants.EXTRA_STREAM, streamUrl)
            activity.applicationContext.startService(intent)
        }
        // The host is told only after the start request, so its stop button and seek bar follow an
        // actual playback request.
        onArchiveListener.archivePlayed(broadcastModel)
    }

    /**
     * Builds a fresh adapter on every call and hides the back row, because the programme list is
     * the top level.
     */
    private fun renderArchives(archiveResponseModel: ArchiveResponseModel) {
        val archiveAdapter = ArchiveAdapter(activity, this)
        archiveAdapter.archiveList = archiveResponseModel.terms
        view!!.findViewById<RecyclerView>(R.id.rv_archive).adapter = archiveAdapter
        view!!.findViewById<RelativeLayout>(R.id.rl_back).visibility = View.GONE
    }
}
