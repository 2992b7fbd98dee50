package com.jalvoto.gallery.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ir.jalvoto.gallery.R;

import java.util.ArrayList;

/**
 * View pager adapter
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> mArrFragments;
    private String[] listViewPager = null;

    /**
     * Titles come from R.array.listViewPager by position. The array needs at least as many entries
     * as there are fragments, or getPageTitle throws ArrayIndexOutOfBoundsException.
     */
    public ViewPagerAdapter(Context context, FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        listViewPager = context.getResources().getStringArray(R.array.listViewPager);
        mArrFragments = fragments;
    }

    /**
     * get fragment
     *
     * @return fragment
     */
    @Override
    public Fragment getItem(int position) {
        // Fragments are built by the caller beforehand. FragmentPagerAdapter first looks for a
        // fragment already attached under its tag and only calls getItem when none exists.
        return mArrFragments.get(position);
    }

    /**
     * get count
     *
     * @return count
     */
    @Override
    public int getCount() {
        return mArrFragments.size();
    }

    /**
     * get page title
     *
     * @param position position
     * @return return page title
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return listViewPager[position];
    }

    /**
     * always reports the item as changed, so pages are recreated
     *
     * @param object the item object
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
