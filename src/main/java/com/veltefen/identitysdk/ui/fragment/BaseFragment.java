/*
 * Base for fragments that inflate the layout named by getLayoutId, then hand the created view to
 * initViews once onViewCreated runs, so subclasses look up their widgets there.
 */
package com.veltefen.identitysdk.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    public Fragment self;

    public BaseFragment() {
        super();
        self = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

}
