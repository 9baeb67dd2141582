/*
 * Shows one of two bundled agreement texts, chosen by the launching intent's action, in a
 * scrolling text view. It also toggles a top and a bottom indicator image as the user scrolls.
 * onCreate runs initViews, initValues and initListeners in that order, because dealContent and the
 * scroll listener both use the views that initViews looks up.
 */
package com.drabefen.fmctv.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.view.ContentScrollView;

import java.io.InputStream;

public class PactActivity extends BaseActivity implements ContentScrollView.OnScrollChangedListener {

    private ContentScrollView contentScrollView;

    private ImageView topImageView;

    private ImageView bottomImageView;

    private TextView titleTextView;

    private TextView contentTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pact);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void initViews() {
        contentScrollView = (ContentScrollView) findViewById(R.id.csv_content);
        topImageView = (ImageView) findViewById(R.id.iv_top);
        bottomImageView = (ImageView) findViewById(R.id.iv_bottom);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        contentTextView = (TextView) findViewById(R.id.tv_content);
    }

    @Override
    protected void initValues() {
        dealContent();
    }

    @Override
    protected void initListeners() {
        contentScrollView.setOnScrollChangedListener(this);
    }

    private void dealContent() {
        String action = getIntent().getAction();
        String fileName;
        // Only the exact action "ACTION_PRIVACY_PACT" selects the privacy text. A null, empty or
        // any other action falls back to the registration text; RegisterActivity starts this
        // screen with no action, so it shows that one.
        if (!TextUtils.isEmpty(action) && action.equals("ACTION_PRIVACY_PACT")) {
            fileName = "private_pact.txt";
            titleTextView.setText(getString(R.string.pact_activity_privacy_pact_title));
        } else {
            fileName = "reg_pact.txt";
            titleTextView.setText(getString(R.string.pact_activity_reg_pact_title));
        }
        InputStream inputStream = null;
        try {
            inputStream = getResources().getAssets().open(fileName);
            // The whole asset is read into one buffer sized by available() and decoded as UTF-8.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String content = new String(buffer, "UTF-8");
            contentTextView.setText(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed only if open() succeeded.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The top image appears once the scroll offset passes its own measured height. With a 40px
        // image, y=41 shows it and y=40 hides it.
        topImageView.setVisibility(y > topImageView.getMeasuredHeight() ? View.VISIBLE : View.GONE);

        int scrollY = contentScrollView.getScrollY();
        int contentScrollHeight = contentScrollView.getMeasuredHeight();
        int contentTextViewHeight = contentTextView.getMeasuredHeight();
        // The text left below the viewport is the text height minus (viewport height + scrollY).
        // The bottom image stays visible while at least its own height remains. For example,
        // 2000-(800+1100)=100 against a 48px image shows it, while scrollY 1160 leaves 40 and
        // hides it.
        bottomImageView.setVisibility(contentTextViewHeight - (contentScrollHeight + scrollY) >= bottomImageView.getMeasuredHeight() ? View.VISIBLE:View.GONE);
    }
}
