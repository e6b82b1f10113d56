package fm.weszlo.android.net

import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the body of the URL given to execute as UTF-8 text, off the main thread. Only a
 * successful response reaches received; a failed fetch hands nothing on, so the screen stays as
 * it was.
 */
abstract class GetAsyncTask : AsyncTask<String, Void, String?>() {

    override fun doInBackground(vararg urls: String): String? {
        return try {
            val connection = URL(urls[0]).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    null
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    override fun onPostExecute(result: String?) {
        result?.let { received(it) }
    }

    protected abstract fun received(response: String)
}
