/*
 * Shows the Me tab's rows and routes their taps. Which of the sign-in and account rows is visible
 * is decided in onResume from LoginUtils.isLogin, so returning from the sign-in or account screen
 * refreshes the tab without extra wiring. The sign-in row opens its screen by route name through
 * IntentUtils, while the account and about rows start their activities by a class name built from
 * the app's package name.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.IntentUtils;
import com.garrevan.garrevan.util.LoginUtils;

/**
 * Me tab: a sign-in row while signed out, an account row while signed in, and an about row. The
 * rows open the app's own MyAccountActivity and AboutActivity.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

    private View loginLayout;
    private View accountLayout;
    private View aboutLayout;

    @Override
    protected View createContentView(LayoutInflater inflater) {
        // Inflated without a parent, so layout parameters on the root of fragment_me are not
        // applied against a container.
        return inflater.inflate(R.layout.fragment_me, null);
    }

    @Override
    protected void bindViews(View view) {
        loginLayout = view.findViewById(R.id.layout_login);
        accountLayout = view.findViewById(R.id.layout_account);
        aboutLayout = view.findViewById(R.id.layout_about);
    }

    @Override
    protected void setListeners() {
        loginLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean login = LoginUtils.isLogin();
        // Exactly one of these two rows is visible at a time; the about row's visibility is never
        // changed here.
        loginLayout.setVisibility(login ? View.GONE : View.VISIBLE);
        accountLayout.setVisibility(login ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        String pkg = getActivity().getPackageName();
        if (id == R.id.layout_login) {
            startActivity(IntentUtils.createIntent("app_login"));
        } else if (id == R.id.layout_account) {
            // The class name is the package name plus a simple name, so it resolves only when an
            // activity with exactly that full name is declared.
            startActivity(new Intent().setClassName(pkg, pkg + ".MyAccountActivity"));
        } else if (id == R.id.layout_about) {
            startActivity(new Intent().setClassName(pkg, pkg + ".AboutActivity"));
        }
    }
}
