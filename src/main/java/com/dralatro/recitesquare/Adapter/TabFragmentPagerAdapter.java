/*
 * Supplies ViewPager pages from a list of fragments, with optional tab titles. getItem and
 * getCount read the list, and a null list counts as empty.
 */
package com.dralatro.recitesquare.Adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: TabFragmentPagerAdapter
 * @Description: 用于viewpager中fragment的适配器
*/
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;
    /**
     * Only the three-argument constructor sets this, and getPageTitle reads it.
     */
    private List<String> title;

    public TabFragmentPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments,List<String> title) {
        super(fragmentManager);
        this.fragments = fragments;
        this.title = title;
    }

    /**
     * @Description: 取得所有bar的标题
    */
    @Override
    public CharSequence getPageTitle(int position) {
        return title.get(position);
    }

    public TabFragmentPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    /**
     * @Description:  更新fragment
    */
    public void setFragments(ArrayList<Fragment> fragments){
        // Only replaces the reference and sends no change notification from here.
        this.fragments=fragments;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);

    }

    @Override
    public Fragment getItem(int position) {
        // With a null list the count is 0, so the pager asks for no position.
        return fragments == null ? null : fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }
}
