/*
 * Shows a play/pause button whose image follows the radio's playing state, and passes taps on it
 * to the hosting activity. The host must implement LiveListener, which is checked on attach. The
 * playing state comes from two sources. The "RADIO_PLAYING" flag in the default shared preferences
 * is read when the view is created and on every resume. MessageEvent posts arrive through EventBus
 * only between onStart and onStop. Both paths show the pause drawable while the radio is playing
 * and the play drawable otherwise.
 */
package fm.weszlo.android.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import fm.weszlo.android.R
import fm.weszlo.android.entity.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LiveFragment : BaseFragment() {

    private var iv_play : ImageView? = null

    /**
     * Set in onAttach, which runs before onCreateView installs the click listener, so a tap always
     * has a host to reach.
     */
    private lateinit var liveListener: LiveListener

    companion object {

        private var ARG_SECTION_NUMBER= "section_number"
        private var ARG_PLAYING = "playing"

        /**
         * Stores the section number and playing flag in the arguments bundle, which the framework
         * keeps when it recreates the fragment.
         */
        fun newInstance(sectionNumber: Int, playing: Boolean): LiveFragment {
            val fragment = LiveFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            args.putBoolean(ARG_PLAYING, playing)
            fragment.arguments = args
            return fragment
        }

        interface LiveListener {
            fun onPlayClicked()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_live, container, false)

        iv_play = rootView.findViewById<ImageView>(R.id.iv_play)

        iv_play!!.setOnClickListener {
            liveListener.onPlayClicked()
        }

        // A missing key reads as false, so the play image is shown until a playing state has been
        // stored.
        if (PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).getBoolean("RADIO_PLAYING", false)) {
            iv_play!!.setBackgroundResource(R.drawable.bg_logo_pause)
        } else {
            iv_play!!.setBackgroundResource(R.drawable.bg_logo_play)
        }

        return rootView
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        try {
            // The cast failure is rethrown with the host's name, so the message says which host
            // lacks the interface.
            liveListener = activity as LiveListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement LiveListener")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            liveListener = context as LiveListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement LiveListener")
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister call in onStop, so events reach this fragment only while it
        // is started.
        EventBus.getDefault().register(this)
    }

    /**
     * MAIN delivery runs this on the UI thread, where the view may be changed. An event whose
     * playing is null leaves the image as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {

        event.playing?.let {
            if (it) {
                iv_play?.setBackgroundResource(R.drawable.bg_logo_pause)
            } else {
                iv_play?.setBackgroundResource(R.drawable.bg_logo_play)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-reads the flag because changes made while the fragment was stopped were not delivered
        // as events.
        if (PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).getBoolean("RADIO_PLAYING", false)) {
            iv_play?.setBackgroundResource(R.drawable.bg_logo_pause)
        } else {
            iv_play?.setBackgroundResource(R.drawable.bg_logo_play)
        }
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
}
