/*
 * Registers each tab with the MessageDispatcher from onCreate to onDestroy, which is longer than
 * its views live. Messages can therefore arrive before onCreateView or after the view is gone, so
 * subclasses guard their handleMessage. The view is built in onCreateView by the abstract
 * createContentView and kept in rootView. initImmersionBar runs only when the tab is both resumed
 * and visible to the user, whichever of the two becomes true last.
 */
package com.garrevan.garrevan.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garrevan.base.core.MessageDispatcher;
import com.gyf.immersionbar.ImmersionBar;

/**
 * Base of the tabs. onCreateView runs createContentView, bindViews, initTitle and setListeners;
 * dispatcher messages go to handleMessage; the bar is set up each time the tab is shown.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;
    protected ImmersionBar immersionBar;

    private MessageDispatcher dispatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatcher = new MessageDispatcher(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                BaseFragment.this.handleMessage(msg);
                return true;
            }
        });
        dispatcher.addSelf(dispatcher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createContentView(inflater);
        bindViews(rootView);
        initTitle();
        setListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a tab that was already marked visible before it resumed.
        if (getUserVisibleHint()) {
            initImmersionBar();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers a tab that becomes visible while already resumed, as when paging between tabs.
        if (isVisibleToUser && isResumed()) {
            initImmersionBar();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatcher.removeSelf(dispatcher);
    }

    protected abstract View createContentView(LayoutInflater inflater);

    protected void bindViews(View view) {
    }

    protected void initTitle() {
    }

    protected void setListeners() {
    }

    protected void handleMessage(Message msg) {
    }

    protected void initImmersionBar() {
        immersionBar = ImmersionBar.with(this);
    }
}
