/*
 * Fixes the creation order for the SDK screens: onCreate sets the layout given by getLayoutId,
 * then calls initView, so findViewById inside initView finds the inflated views.
 */
package com.veltefen.identitysdk.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Sets the subclass layout, then lets the subclass bind its views in initView.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Must come after setContentView; before it, findViewById has no views to find.
        initView();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    /**
     * Shows the text to the user in a short toast.
     */
    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
