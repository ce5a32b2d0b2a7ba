/*
 * Hosts two child fragments that manage one user: a system-access list and a user-info view. They
 * sit inside a ViewSwitcher driven by a bottom navigation bar. setUserId and setUsername must be
 * called before the view is created, because onViewCreated passes the values to the children when
 * it first creates them. Both values are also kept in saved state and in the retained instance.
 * Switching tabs flips the switcher, changes the action bar subtitle and hides the keyboard;
 * socket events arrive through the base class but are ignored.
 */
package com.telvilix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewSwitcher;

import com.telvilix.R;

public class ManageUserFragment extends SocketAwareFragment
        implements BottomNavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemReselectedListener {

    // Navigation views.
    private BottomNavigationView mBottomNav;
    private ViewSwitcher mSwitcher;

    /**
     * Set at the end of onViewCreated; the navigation callbacks use it and run only after the view
     * exists.
     */
    private InputMethodManager mIMM;

    // Details saved to instance state.
    private String mUserId;
    private String mUsername;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore fragment state.
        if (savedInstanceState != null) {
            // Each key is checked on its own, so a missing key leaves whatever value the setter
            // stored.
            if (savedInstanceState.containsKey("username")) {
                mUsername = savedInstanceState.getString("username");
            }

            if (savedInstanceState.containsKey("userId")) {
                mUserId = savedInstanceState.getString("userId");
            }
        }

        // With a retained instance, onCreate runs again only when the fragment is rebuilt from
        // saved state, which is the case the restore above handles.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_user, container, false);
    }

    @Override
    protected void onSocketConnected() { }

    @Override
    protected void onSocketDisconnected() { }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The switcher is stepped by one child in each direction, so this relies on it holding
        // exactly two views and on reselection being routed elsewhere, making each call here a
        // real change of tab.
        if (item.getItemId() == R.id.contact_info) {
            mSwitcher.showNext();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.contact_info);
            // The keyboard is hidden so input opened on one page does not stay over the other.
            mIMM.hideSoftInputFromWindow(mSwitcher.getWindowToken(), 0);
        }
        else {
            mSwitcher.showPrevious();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.nav_system_access);
            mIMM.hideSoftInputFromWindow(mSwitcher.getWindowToken(), 0);
        }
        return true;
    }

    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) { }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored even when null; onCreate then restores null.
        outState.putString("username", mUsername);
        outState.putString("userId", mUserId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwitcher = view.findViewById(R.id.switcher);

        FragmentManager fm = getChildFragmentManager();

        // Children are created only when their container is empty; after recreation the child
        // manager restores the existing ones, so the ids set here are not applied again.
        if (fm.findFragmentById(R.id.system_access) == null) {
            SystemAccessListFragment f = new SystemAccessListFragment();
            f.setUserId(mUserId);
            // commitAllowingStateLoss lets the transaction go through even after state has been
            // saved, where a plain commit would throw.
            fm.beginTransaction().replace(R.id.system_access, f).commitAllowingStateLoss();
        }

        if (fm.findFragmentById(R.id.user_info) == null) {
            UserInfoFragment f = new UserInfoFragment();
            // The username is written straight into the child's field rather than through a
            // setter.
            f.mUsername = mUsername;
            fm.beginTransaction().replace(R.id.user_info, f).commitAllowingStateLoss();
        }

        mBottomNav = view.findViewById(R.id.bottom_navigation);
        mBottomNav.inflateMenu(R.menu.user_detail_bottom_menu);
        // The initial tab is selected before the listeners are attached, so setup does not flip
        // the switcher or change the subtitle.
        mBottomNav.setSelectedItemId(R.id.system_access);
        mBottomNav.setOnNavigationItemSelectedListener(this);
        mBottomNav.setOnNavigationItemReselectedListener(this);

        // The title shows the managed username; the subtitle starts on the system access page to
        // match the selected tab.
        String title = getString(R.string.title_manage_user) + " - " + mUsername;
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setSubtitle(R.string.nav_system_access);

        mIMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * The user to be managed.
     */
    public void setUserId(String userId) {
        // Must be called before onViewCreated, which hands this id to the system-access child.
        mUserId = userId;
    }

    /**
     * The user to be managed.
     */
    public void setUsername(String username) {
        // Must be called before onViewCreated, which uses it for the title and hands it to the
        // user-info child.
        mUsername = username;
    }
}
