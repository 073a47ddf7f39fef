/*
 * Base for a tab strip whose tabs come from a list of categories of type T loaded at runtime.
 * onCreateView links the pager, the adapter and the indicator, then calls doLoadCategories with a
 * callback. On success, transformData turns the response into an array that replaces the adapter's
 * list, and the indicator is refreshed. Each page's title and fragment come from getTabPageTitle
 * and getFragment. Every hook here does nothing or returns null, so a subclass has to override
 * them before any tab appears.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabHostFragment<T> extends Fragment {

    TabPageIndicator indicator;
    TabHostFragment<T>.CategoryTabAdapter adapter;

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_host_layout, null);
        // Pages are added through this fragment's child fragment manager.
        adapter = new CategoryTabAdapter(getChildFragmentManager());
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        loadCategories();
        return rootView;
    }

    /**
     * Hook for starting the request. This default never calls the callback, so nothing loads
     * unless a subclass overrides it.
     */
    protected void doLoadCategories(HttpClient.HttpCallback httpCallback) {}

    protected T[] transformData(CommonProtocol result) {return null;}

    protected CharSequence getTabPageTitle(int position, T model) {
        return null;
    }

    protected Fragment getFragment(int position, T model) {
        return null;
    }

    /**
     * FragmentStatePagerAdapter may destroy pages that are off screen and keep only their saved
     * state, so getItem can be called again for the same position.
     */
    class CategoryTabAdapter extends FragmentStatePagerAdapter {

        public CategoryTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabPageTitle(position,getItemModel(position));
        }

        private T getItemModel(int position) {
            return categoryList.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragment(position, getItemModel(position));
        }

        @Override
        public int getCount() {
            return categoryList.size();
        }

        /**
         * A null or empty array keeps the current tabs. Otherwise the whole list is replaced, not
         * merged.
         */
        void update(T[] categories) {
            if (categories != null && categories.length > 0) {
                categoryList.clear();
                categoryList.addAll(Arrays.asList(categories));
                notifyDataSetChanged();
            }
        }

        /**
         * Starts empty, so getCount is 0 and no pages exist until the first successful load.
         */
        List<T> categoryList = new ArrayList<>();
    }

    private void loadCategories() {
        doLoadCategories(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                T[] categories = transformData(result);
                if (categories != null && categories.length > 0) {
                    adapter.update(categories);
                    // The indicator builds its tabs separately from the pager, so it has to be
                    // told on its own to rebuild them from the new titles.
                    indicator.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }
}
