/*
 * Forwards a successfully fetched broadcast body from GetAsyncTask to the listener's
 * broadcastReceived on the main thread.
 */
package fm.weszlo.android.net

class GetBroadcastAsyncTask(private val listener: GetBroadcastResponseListener) : GetAsyncTask() {

    override fun received(response: String) {
        listener.broadcastReceived(response)
    }

    interface GetBroadcastResponseListener {
        fun broadcastReceived(response: String)
    }
}
