/*
 * Shows a usage-instructions screen: a title bar whose back arrow finishes the activity, and a
 * ViewPager whose pages come from ReaderPagerAdapter.
 */
package com.veltefen.identitysdk.ui;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.veltefen.identitysdk.R;
import com.veltefen.identitysdk.pager.ReaderPagerAdapter;
import com.veltefen.identitysdk.ui.view.TitleBar;

public class EidDescriptionActivity extends BaseActivity {

    private ViewPager viewPager;
    private TitleBar titleBar;
    private String[] titles = new String[]{"蓝牙读卡", "二维码认证"};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_eid_description;
    }

    @Override
    protected void initView() {
        viewPager = findViewById(R.id.viewpager);
        titleBar = findViewById(R.id.titlebar);
        titleBar.setLeftImageResource(R.drawable.eid_icon_back);
        titleBar.setBackgroundColor(Color.parseColor("#f1f1f1"));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle("使用说明");
        titleBar.setTitleSize(17f);
        titleBar.setTitleColor(Color.parseColor("#333333"));
        // The adapter gets this activity's support fragment manager, so the pages are fragments
        // owned by this screen.
        viewPager.setAdapter(new ReaderPagerAdapter(getSupportFragmentManager()));
        try {
            // Any non-empty "timo" extra, whatever its value, opens the second page (index 1);
            // without it the pager stays on the first page.
            String timo = getIntent().getStringExtra("timo");
            if (!TextUtils.isEmpty(timo)){
                viewPager.setCurrentItem(1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
