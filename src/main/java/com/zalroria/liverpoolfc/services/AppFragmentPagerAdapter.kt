/*
 * Maps each tab position to its fragment. Position 0 is settings, and every other position is a
 * NewsFragment for the tag in TABS. loadNow is false here, so each news tab fetches only when it
 * is first shown.
 */
package com.zalroria.liverpoolfc.services

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zalroria.liverpoolfc.fragments.NewsFragment
import com.zalroria.liverpoolfc.fragments.SettingsFragment
import com.zalroria.liverpoolfc.helpers.Constants

/**
 * The main screen's tabs, in MainActivity's order. The pages still get setUserVisibleHint, which starts
 * their loading when first shown.
 */
@Suppress("DEPRECATION")
class AppFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    override fun getCount(): Int = TABS.size

    override fun getItem(position: Int): Fragment =
        if (position == 0) SettingsFragment.newInstance() else NewsFragment.newInstance(TABS[position], false)

    companion object {
        // The order here is the tab order; getItem assumes settings stays at position 0.
        val TABS = arrayOf(
            Constants.TAB_SETTINGS,
            Constants.TAB_NEWS,
            Constants.TAB_CLUB_NEWS,
            Constants.TAB_PREMIER_LEAGUE,
            Constants.TAB_TRANSFERS_NEWS,
            Constants.TAB_ENGLAND_NATIONAL_TEAM_NEWS
        )
    }
}
