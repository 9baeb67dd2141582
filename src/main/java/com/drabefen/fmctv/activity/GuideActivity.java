/*
 * First-run guide: a ViewPager of four image pages with a title, a row of dots and a sliding
 * highlight dot, ending with a button that opens PremeetingActivity. Before any other work,
 * onCreate marks the app as started, broadcasts that, and clears the stored camera id. If this
 * activity is not the task root it finishes at once. If the guide was already shown, it goes
 * straight to PremeetingActivity without inflating a layout. Otherwise it builds views, pages and
 * listeners, and initValues records the guide as shown so later launches skip it. Scroll offsets
 * move the highlight, and page selection updates the button label, the skip button and the title.
 */
package com.drabefen.fmctv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.adapter.GuidePagerAdapter;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.receiver.ScreencapReceiver;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.manager.config.ServerConfig;
import com.drabefen.manager.util.DensityUtil;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * The picture and title arrays are matched by index. The picture count sets the number of
     * pages and dots, and its last index marks the final page.
     */
    private static final int[] GUIDE_PIC_RES_ID = {R.drawable.guide_page_1, R.drawable.guide_page_2, R.drawable.guide_page_3, R.drawable.guide_page_4},
            GUIDE_TITLE_RES_ID = {R.string.activity_guide_title_1, R.string.activity_guide_title_2, R.string.activity_guide_title_3, R.string.activity_guide_title_4};

    /**
     * This field is static, so once any GuideActivity has been created it stays true for the rest
     * of the process, even if that instance finished immediately.
     */
    private static boolean isAppStarted = false;

    private ArrayList<View> guideViews = new ArrayList<>();
    private Button nextButton;
    private Button skipButton;
    private ViewPager guideViewPager;
    private GuidePagerAdapter guideAdapter;
    private TextView titleTextView;
    private ImageView curPointImageView;
    private LinearLayout pointLinearLayout;
    /**
     * Gap between dots in pixels, derived from 6 dp in initValues. The dot layout and the
     * highlight offset both use it, which keeps them in step.
     */
    private int pointMargin = 0;

    @Override
    protected void initListeners() {
        guideViewPager.addOnPageChangeListener(this);
        skipButton.setOnClickListener(noDoubleClickListener);
        nextButton.setOnClickListener(noDoubleClickListener);

    }

    @Override
    protected void initValues() {
        setSwipeBackEnable(false);
        pointMargin = DensityUtil.dp2px(this, 6);
        initPageViews();
        // 实例化适配器
        guideAdapter = new GuidePagerAdapter(guideViews);
        guideViewPager.setAdapter(guideAdapter);

        // Recorded as soon as the pages are built, not when the user reaches the end, so quitting
        // the guide midway still skips it on the next launch.
        AppSettings.setHasShowGuideActivity(this, true);
    }

    @Override
    protected void initViews() {
        guideViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        curPointImageView = (ImageView) findViewById(R.id.cur_point_view);
        pointLinearLayout = (LinearLayout) findViewById(R.id.point_linearlayout);
        skipButton = (Button) findViewById(R.id.skip_button);
        nextButton = (Button) findViewById(R.id.next_button);
        titleTextView = (TextView) findViewById(R.id.title_textview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAppStarted = true;
        ScreencapReceiver.sendStartedBroadcast();
        ConfigService.clearCameraID("android_camera_config", this);//清空记录摄像头ID
        // A launch into an existing task stops here, after the started flag, the broadcast and the
        // camera-id clearing above have already run.
        if (!isTaskRoot()) {
            Logger.log("GuideActivity", "app have started, finish and return now");
            finish();
        } else {
            // Returning users never get a layout; the view fields stay null, and nothing on this
            // path touches them.
            if (AppSettings.hasShowGuideActivity(this)) {
                startPreMeetingActivity();
            } else {
                setContentView(R.layout.activity_guide);
                ServerConfig.initSharePreference(this);
                initViews();
                initValues();
                initListeners();
            }
        }

    }

    private View getPageViews(int pageResId) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(pageResId);
        return imageView;
    }

    /**
     * 引导界面是否已启动
     */
    public static boolean isAppStarted() {
        return isAppStarted;
    }

    /**
     * 初始化引导页面上的View
     */
    private void initPageViews() {
        for (int pic : GUIDE_PIC_RES_ID) {
            guideViews.add(getPageViews(pic));
        }

        // One dot per page, and every dot after the first gets pointMargin on its left. With equal
        // widths, dot i therefore starts at i × (dot width + pointMargin).
        for (int i = 0; i < GUIDE_PIC_RES_ID.length; i++) {
            ImageView pointImage = new ImageView(this);
            pointImage.setImageResource(R.drawable.guide_point_blue);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                layoutParams.leftMargin = pointMargin;
            }
            pointImage.setLayoutParams(layoutParams);
            pointLinearLayout.addView(pointImage);
        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Offset = (highlight width + gap) × (page index + fraction scrolled). Example: a width of
        // 20 px and a gap of 18 px, halfway from page 1 to page 2 (arg0=1, arg1=0.5), give 38 ×
        // 1.5 = 57 px. The highlight lines up with the dots only when its width equals theirs.
        float position = (curPointImageView.getWidth() + pointMargin) * (arg0 + arg1);
        // This cast requires the parent of curPointImageView to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) curPointImageView
                .getLayoutParams();
        layoutParams.leftMargin = (int) position;
        curPointImageView.setLayoutParams(layoutParams);
    }

    @Override
    public void onPageSelected(int arg0) {
        // The last page (index 3 with four pictures) turns next into the finish button and hides
        // skip. Using INVISIBLE instead of GONE keeps skip's space in the layout.
        if (arg0 >= GUIDE_PIC_RES_ID.length - 1) {
            nextButton.setText(R.string.activity_guide_enjoy_now);
            skipButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setText(R.string.activity_guide_next_page);
            skipButton.setVisibility(View.VISIBLE);
        }
        // An index past the last title falls back to the first title instead of throwing.
        titleTextView.setText(arg0 > GUIDE_TITLE_RES_ID.length - 1 ? GUIDE_TITLE_RES_ID[0] : GUIDE_TITLE_RES_ID[arg0]);
    }

    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {

        @Override
        protected void onNoRepeatClick(View v) {
            switch (v.getId()) {
                case R.id.skip_button:
                    // Skip jumps to the last page rather than leaving the guide; onPageSelected
                    // then relabels the buttons, and the user still has to press the final button.
                    guideViewPager.setCurrentItem(guideAdapter.getCount() - 1);
                    break;
                case R.id.next_button:
                    nextButtonClick();
                    break;
                default:
                    break;
            }
        }

    };

    private void nextButtonClick() {
        int currentPageId = guideViewPager.getCurrentItem();
        // On the last page, next leaves the guide; on any other page it advances one page, for
        // example from 1 to 2.
        if (currentPageId >= GUIDE_PIC_RES_ID.length - 1) {
            startPreMeetingActivity();
        } else {
            guideViewPager.setCurrentItem(++currentPageId);
        }
    }

    /**
     * 引导界面点击后进入PreMeetingActivity
     */
    private void startPreMeetingActivity() {
        // Finishing removes the guide from the back stack, so pressing Back in PremeetingActivity
        // does not return here.
        startActivity(new Intent(this, PremeetingActivity.class));
        finish();
    }
}
