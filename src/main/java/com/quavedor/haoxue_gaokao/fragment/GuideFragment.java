/*
 * Shows the first-launch guide as swipeable pages built from the guide_pages string array, with a
 * dot indicator that follows the pager. show() swaps this fragment into fragment_container.
 * onCreateView sizes the indicator to the page count, the adapter inflates each page when the
 * pager asks for it, and the page-change listener moves the selected dot. Only the last page shows
 * its enter button, and onClick hands over to AuthenticationActivity.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.widget.view.PointIndicatorLinearLayout;

/**
 * The first-launch guide: a page per line of the guide text with a dot for each; the last page's
 * button leads to sign-in.
 */
public class GuideFragment extends Fragment implements View.OnClickListener {
    /**
     * Pictures cycle by page index modulo their count, so with three pictures a fourth page reuses
     * the first (3 % 3 = 0). The page count comes from the string array, not from this list.
     */
    private static final int[] PAGE_PICTURES = {R.drawable.identity_student, R.drawable.identity_college_student,
            R.drawable.identity_staff};

    public static void show(FragmentActivity activity) {
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, at the cost that the swap can be lost when that state is restored.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new GuideFragment(), "guide")
                .commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_guide, container, false);
        final String[] pages = getResources().getStringArray(R.array.guide_pages);
        final PointIndicatorLinearLayout indicator = (PointIndicatorLinearLayout) rootView.findViewById(R.id.guide_indicator);
        // The dots must exist before one is selected. Page 0 is selected by hand because the
        // listener below reacts only to later page changes.
        indicator.initPoints(pages.length);
        indicator.selectPoint(0);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.guide_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page's root view as its key object, so an identity
                // check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page is inflated detached and added below, because the pager needs it both
                // in the container and returned.
                View page = inflater.inflate(R.layout.guide_page_layout, container, false);
                page.findViewById(R.id.guide_picture).setBackgroundResource(PAGE_PICTURES[position % PAGE_PICTURES.length]);
                ((TextView) page.findViewById(R.id.guide_text)).setText(pages[position]);
                View enter = page.findViewById(R.id.guide_enter);
                // With a single page the button shows at once. An empty array gives no pages at
                // all.
                enter.setVisibility(position == pages.length - 1 ? View.VISIBLE : View.GONE);
                // Every page gets the listener, but only the last page's button is ever visible to
                // tap.
                enter.setOnClickListener(GuideFragment.this);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Undoes the addView in instantiateItem, so the pager can drop pages that have
                // scrolled out of range.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.selectPoint(position);
            }
        });
        return rootView;
    }

    @Override
    public void onClick(View v) {
        AuthenticationActivity.show(getActivity());
    }
}
