/*
 * Shows a four-page swipeable guide of full-screen images and closes itself when the start image
 * is tapped; that image is shown only on the last page. The PagerAdapter builds one ImageView per
 * drawable on demand and removes it when the pager discards that page. Each lifecycle method
 * places its super call between a MobileDispatcher enter call and an insert call, both naming that
 * method.
 */
package cn.com.alnevex.kaicheng;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {
    private ViewPager mViewPager;
    private ImageView mImageView;
    /**
     * Each page's key object is the ImageView itself, which is why isViewFromObject compares by
     * identity.
     */
    private PagerAdapter mGuidePagerAdapter = new PagerAdapter() {
        int[] items = {
                R.drawable.pic_guide_1,
                R.drawable.pic_guide_2,
                R.drawable.pic_guide_3,
                R.drawable.pic_guide_4,
        };

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The drawable is set as the background, so it is stretched to fill the whole page.
            imageView.setBackgroundResource(items[position]);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The view added in instantiateItem is removed here, so the container does not keep
            // piling up pages as the pager drops off-screen positions.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        setContentView(R.layout.activity_guide);
        mViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        mImageView = (ImageView) findViewById(R.id.guide_start);
        mViewPager.setAdapter(mGuidePagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Position 3 is the fourth and last entry in items, so the start image appears
                // only there. onPageSelected is not called for the initial page before a swipe, so
                // the image's starting visibility comes from the layout.
                mImageView.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
            }
        });
        this.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is wrapped in a list and passed to monitorListener, together
                // with the listener's class name and method descriptor, before the activity
                // finishes.
                List<Object> list = new ArrayList<>();
                list.add(view);
                MobileDispatcher.monitorListener(list, "cn/com/alnevex/kaicheng/GuideActivity$3", "onClick", "onClick(Landroid/view/View;)V");
                GuideActivity.this.finish();
            }
        });
        // The enter call before super and this insert call after it bracket onCreate. onStart and
        // onStop follow the same pattern with their own method names.
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
    }

    @Override
    public void onStart() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStart");
        super.onStart();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
    }

    @Override
    public void onStop() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
        super.onStop();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
    }
}
