/*
 * Shows a swipeable gallery of pictures whose URLs are handed over in the launching Intent. show()
 * puts the URL array into an extra, and onCreate reads it back before it builds the pager adapter.
 * The adapter then makes one page per URL, inflating an image view and passing it to ImageLoader
 * with that page's URL.
 */
package com.quavedor.haoxue_gaokao.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.util.ImageLoader;

public class PictureGalleryActivity extends BaseActivity {
    /**
     * Extra key shared by show() and onCreate, so the sender and the reader must use this same
     * constant.
     */
    private static final String PARAM_TIMELINE_PICTURE_URL = "timeline_picture_urls";
    StreamGalleryAdapter adapter;
    LayoutInflater layoutInflater;
    private ViewPager pager;
    private String[] pictureUrls;

    /**
     * The array travels as a String[] extra, so getCount sees exactly as many pages as the caller
     * passed.
     */
    public static void show(Activity activity, String[] pictureUrls) {
        Intent intent = new Intent(activity, PictureGalleryActivity.class);
        intent.putExtra(PARAM_TIMELINE_PICTURE_URL, pictureUrls);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = LayoutInflater.from(this);
        // The array must be read before the adapter is attached below, because getCount and
        // instantiateItem index into it.
        pictureUrls = getIntent().getStringArrayExtra(PARAM_TIMELINE_PICTURE_URL);
        setContentView(R.layout.activity_timeline_picture_gallery);
        pager = (ViewPager) findViewById(R.id.stream_pager);
        adapter = new StreamGalleryAdapter();
        pager.setAdapter(adapter);
    }

    public void onBack(View view) {
        onBackPressed();
    }


    class StreamGalleryAdapter extends PagerAdapter {
        @Override
        public View instantiateItem(ViewGroup container, final int position) {

            // Inflated without attaching, then added by hand, because a PagerAdapter must add its
            // own page views to the container.
            SimpleDraweeView imageView = (SimpleDraweeView) layoutInflater.inflate(R.layout.stream_gallery_item_layout, container, false);
            container.addView(imageView);
            ImageLoader.loadImageAsync(imageView, pictureUrls[position]);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned for this position.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pictureUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key object for each page is the page view itself, so an identity check is
            // enough.
            return view == object;
        }

    }

}
