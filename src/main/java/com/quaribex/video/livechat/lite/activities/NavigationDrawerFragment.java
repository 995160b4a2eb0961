/*
 * Builds the drawer's two-level list from the drawer_items string array, and gives child rows only
 * to the second item. Taps go to the host activity through NavigationDrawerCallbacks. The calls
 * run in order: onAttach stores the host as the callback target, onCreateView builds the adapter
 * and listeners, and setUp, called later by the host, links this fragment's container view and the
 * DrawerLayout. Until setUp runs, drawerLayout is null, so isDrawerOpen returns false and
 * openDrawer and closeDrawer do nothing.
 */
package com.quaribex.video.livechat.lite.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quaribex.video.livechat.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import navigation.NavigationDrawerCallbacks;

/**
 * The home screen's drawer: My account (0), Language (1, with English, Hindi and Arabic under it),
 * Go Pro (2), Calls (3) and Sign in (4). A tap on an item or a language goes to the host's
 * NavigationDrawerCallbacks, then the drawer closes. The action bar's home button opens it.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * These are the child rows of group 1, in order. The child click listener uses childPosition
     * as an index into this array, so the rows and this array must keep the same length and order.
     */
    static final String[] LANGUAGES = {"English", "हिन्दी", "العربية"};

    ExpandableListView drawerList;
    /**
     * Holds the last tapped group index, starting at 0. Only the group click listener sets it.
     */
    int currentSelectedPosition = 0;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private NavigationDrawerCallbacks callbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement NavigationDrawerCallbacks, so
        // every host activity must implement it.
        callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerList = (ExpandableListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        String[] items = getResources().getStringArray(R.array.drawer_items);
        List<Map<String, String>> groups = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            groups.add(Collections.singletonMap("name", items[i]));
            // Each group gets its own child list, empty unless i is 1. The adapter reads children
            // at the same index as groups, so both lists must stay the same length.
            List<Map<String, String>> sub = new ArrayList<>();
            if (i == 1) {
                for (String language : LANGUAGES) sub.add(Collections.singletonMap("name", language));
            }
            children.add(sub);
        }
        // Both levels map the "name" key to text1, so a group row shows items[i] and a child row
        // shows one LANGUAGES entry.
        drawerList.setAdapter(new SimpleExpandableListAdapter(getActivity(),
                groups, android.R.layout.simple_expandable_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1},
                children, android.R.layout.simple_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1}));
        drawerList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            currentSelectedPosition = groupPosition;
            callbacks.onNavigationDrawerItemSelected(groupPosition);
            // Group 1 keeps the drawer open so a language can still be picked. Tapping group 3,
            // for example, reports 3 and closes the drawer.
            if (groupPosition != 1) closeDrawer();
            // Returning false lets the list run its default expand or collapse, which shows rows
            // only for group 1.
            return false;
        });
        drawerList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // groupPosition is always 1 here, because only that group has children.
            callbacks.onLanguageSelected(groupPosition, childPosition, LANGUAGES[childPosition]);
            closeDrawer();
            return true;
        });
        return drawerList;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void openDrawer() {
        if (drawerLayout != null) drawerLayout.openDrawer(fragmentContainerView);
    }

    public void closeDrawer() {
        if (drawerLayout != null) drawerLayout.closeDrawer(fragmentContainerView);
    }

    /** Hooks the drawer up: fragmentId is this fragment's view in drawerLayout. */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The fragment must be attached and the activity's layout inflated before this runs,
        // because it uses getActivity() and findViewById.
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerLayout.setDrawerShadow(android.R.color.transparent, GravityCompat.START);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Without this, presses of the home button would never reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDrawerOpen()) closeDrawer(); else openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
