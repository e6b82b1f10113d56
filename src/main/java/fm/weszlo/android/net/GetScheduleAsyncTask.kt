/*
 * Forwards a fetched schedule body to scheduleReceived. Its parameter is nullable, yet received
 * always passes non-null text.
 */
package fm.weszlo.android.net

class GetScheduleAsyncTask(private val listener: GetScheduleResponseListener) : GetAsyncTask() {

    override fun received(response: String) {
        listener.scheduleReceived(response)
    }

    interface GetScheduleResponseListener {
        fun scheduleReceived(response: String?)
    }
}
