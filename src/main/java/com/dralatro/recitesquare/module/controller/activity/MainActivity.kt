/*
 * Launcher screen with a recommend tab and a poetry tab in a ViewPager. The fragments and their
 * titles go to TabFragmentPagerAdapter as two lists in matching order. SmartTabLayout is then
 * bound to the pager to draw the tab bar. onFragmentInteraction is empty, so callbacks from the
 * tab fragments do nothing here.
 */
package com.dralatro.recitesquare.module.controller.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.dralatro.recitesquare.Adapter.TabFragmentPagerAdapter
import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.controller.fragment.PoetryFragment
import com.dralatro.recitesquare.module.controller.fragment.RecommendFragment
import com.dralatro.recitesquare.util.OnFragmentInteractionListener
import com.ogaclejapan.smarttablayout.SmartTabLayout

/**
 * The launcher: the recommend and poetry tabs.
 */
class MainActivity : BaseActivity(), OnFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val pager = findViewById<ViewPager>(R.id.main_pager)
        // The two lists are matched by index: position 0 is recommend, position 1 is poetry.
        pager.adapter = TabFragmentPagerAdapter(
            supportFragmentManager,
            arrayListOf<Fragment>(RecommendFragment.newInstance(), PoetryFragment.newInstance()),
            listOf(getString(R.string.tab_recommend), getString(R.string.tab_poetry))
        )
        // Comes after the adapter is set, because the tab layout builds its tabs from the pager's
        // adapter titles.
        findViewById<SmartTabLayout>(R.id.main_tab).setViewPager(pager)
    }

    override fun onFragmentInteraction(tag: String, action: String, bundle: Bundle?) {}
}
