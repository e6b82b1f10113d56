/*
 * Forwards a successfully fetched archive body from GetAsyncTask to its listener on the main
 * thread.
 */
package fm.weszlo.android.net

class GetArchiveAsyncTask(private val listener: GetArchiveResponseListener) : GetAsyncTask() {

    override fun received(response: String) {
        listener.archiveReceived(response)
    }

    interface GetArchiveResponseListener {
        fun archiveReceived(response: String)
    }
}
