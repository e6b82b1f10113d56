/*
 * Supplies the four pager pages by position: live, archive, schedule and clock, each fragment
 * given its own index. Only the live page gets the playing flag. The flag is read when getItem
 * builds that fragment, so changing it later affects only pages created afterwards.
 */
package fm.weszlo.android.adapter

import android.app.Fragment
import android.app.FragmentManager
import android.support.v13.app.FragmentStatePagerAdapter

import fm.weszlo.android.fragment.ArchiveFragment
import fm.weszlo.android.fragment.ClockFragment
import fm.weszlo.android.fragment.LiveFragment
import fm.weszlo.android.fragment.ScheduleFragment

class SectionsPagerAdapter(fm: FragmentManager, var playing: Boolean): FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                LiveFragment.newInstance(position, playing)
            }
            1 -> {
                ArchiveFragment.newInstance(position)
            }
            2 -> {
                ScheduleFragment.newInstance(position)
            }
            3 -> {
                ClockFragment.newInstance(position)
            }
            else -> throw Exception("Not implemented fragment")
        }
    }

    override fun getCount(): Int {
        // This keeps the pager to positions 0 to 3, so the pager never reaches the exception
        // branch in getItem.
        return 4
    }
}
