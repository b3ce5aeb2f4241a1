/*
 * Supplies four intro pages to a ViewPager, each with a background image downsampled to the screen
 * size plus a title and a description taken from parallel resource arrays. The last page also
 * shows a start button, whose click is forwarded to SplashActivity.slideStartButtonClicked when
 * the adapter was built with that activity. Pages are added to the container in instantiateItem
 * and removed in destroyItem. The page view itself is the key that isViewFromObject compares.
 */
package com.talvarel.fit;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonix.jam.kesehatan.R;

public class SlideViewPagerAdapter extends PagerAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * The three arrays are indexed by page position and must have the same length, because
     * getCount uses images.length alone.
     */
    private Integer[] images = {R.drawable.slide1,  R.drawable.slide2, R.drawable.slide3, R.drawable.slide4};
    private Integer[] descs  = {R.string.slide_desc1,  R.string.slide_desc2, R.string.slide_desc3, R.string.slide_desc4};
    private Integer[] titles = {R.string.slide_title1, R.string.slide_title2,  R.string.slide_title3, R.string.slide_title4};
    private int scrWidth;
    private int scrHeight;

    public SlideViewPagerAdapter(Context context) {
        this.context = context;
        // The 480x800 fallback is also a floor: a 720x1280 display yields 720x1280, while a
        // 320x480 display keeps 480x800. Real metrics are read only when the context is an
        // AppCompatActivity.
        scrWidth = 480;
        scrHeight = 800;
        if (context instanceof AppCompatActivity) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((AppCompatActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            scrHeight = Math.max(displaymetrics.heightPixels, scrHeight);
            scrWidth = Math.max(displaymetrics.widthPixels, scrWidth);
        }
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        layoutInflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate (R.layout.viewpager_page, null);

        // Decode a downsampled bitmap sized to the screen to save memory
        Bitmap source = Global.decodeSampledBitmapFromResource(context.getResources(), images[position], scrWidth, scrHeight);
        ((ImageView)view.findViewById(R.id.imagePagerBackground)).setImageBitmap(source);

        ((TextView)view.findViewById(R.id.textViewPagerDesc)).setText(descs[position]);
        ((TextView)view.findViewById(R.id.textViewPagerTitle)).setText(titles[position]);

        // Only the final page, position 3 with four images, gets the visible start button.
        if(position == images.length - 1) {
            Button button = (Button)view.findViewById(R.id.buttonPagerMulai);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }

        container.addView (view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View view) {
        if(context instanceof SplashActivity)
            ((SplashActivity)context).slideStartButtonClicked();
    }
}
