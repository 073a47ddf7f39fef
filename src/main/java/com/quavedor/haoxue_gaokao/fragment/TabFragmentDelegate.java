/*
 * Describes one pager tab: the fragment class and arguments to build it with, plus icon and label
 * resource ids. BaseTabAdapter wraps a list of these and serves two readers. The ViewPager asks it
 * for page fragments, built on demand from the delegate at that position. FixedTabPageIndicator
 * asks it for each tab's icon and label.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.quavedor.haoxue_gaokao.widget.view.viewpagerindicator.FixedTabPageIndicator;

import java.util.List;

public class TabFragmentDelegate {
    private Class<? extends Fragment> fragmentClass;
    private Bundle args;
    private int iconResId;
    private int labelResId;

    public TabFragmentDelegate(Class<? extends Fragment> fragmentClass, Bundle args,int iconResId,int labelResId) {
        this.fragmentClass = fragmentClass;
        this.args = args;
        this.iconResId = iconResId;
        this.labelResId = labelResId;
    }

    /**
     * Fragment.instantiate creates the fragment by class name through its public no-arg
     * constructor and attaches args. Each call returns a new instance.
     */
    public Fragment buildFragmentInstance(Context context) {
        return Fragment.instantiate(context, fragmentClass.getName(), args);
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for a
     * position, so a delegate usually builds its fragment once per page.
     */
    public static class BaseTabAdapter extends FragmentPagerAdapter implements FixedTabPageIndicator.CustomTabPagerAdapter {

        private Activity activity;
        private List<TabFragmentDelegate> tabFragmentDelegateList;

        /**
         * The list is stored as given, and a delegate's index in it is its page position for the
         * pager and the indicator alike.
         */
        public BaseTabAdapter(FragmentActivity activity,List<TabFragmentDelegate> tabFragmentDelegateList) {
            super(activity.getSupportFragmentManager());
            this.activity = activity;
            this.tabFragmentDelegateList = tabFragmentDelegateList;
        }

        @Override
        public int getIconResId(int index) {
            return tabFragmentDelegateList.get(index).getIconResId();
        }

        @Override
        public int getLabelResId(int index) {
            return tabFragmentDelegateList.get(index).getLabelResId();
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragmentDelegateList.get(position).buildFragmentInstance(activity);
        }

        @Override
        public int getCount() {
            return tabFragmentDelegateList.size();
        }
    }
}
