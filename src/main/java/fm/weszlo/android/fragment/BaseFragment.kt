/*
 * Abstract base fragment giving subclasses a helper that shows a short toast through the host
 * activity.
 */
package fm.weszlo.android.fragment

import android.app.Fragment
import android.widget.Toast

abstract class BaseFragment : Fragment() {

    /**
     * show toast message
     *
     * @param message string
     */
    protected fun showToastMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
