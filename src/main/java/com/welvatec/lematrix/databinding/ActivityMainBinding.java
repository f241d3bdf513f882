/*
 * Binds the main activity layout to typed view fields: inflate builds the view tree and hands its
 * root to bind, which looks up each child by id and either builds a binding or throws, naming the
 * first required id it could not find. The fields marked Nullable (bottom navigation and the four
 * rail views) are looked up without a check and stored as null when absent. The content pages
 * subtree gets its own nested binding. All fields are final, so a binding keeps the views found at
 * bind time.
 */
package com.welvatec.lematrix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvatec.lematrix.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Not checked in bind, so callers must test for null before use.
     */
    @Nullable
    public final BottomNavigationView bottomNav;

    @NonNull
    public final ContentPagesBinding contentPages;

    @NonNull
    public final ImageButton menuAdd;

    @NonNull
    public final ImageButton menuManage;

    @NonNull
    public final ImageButton menuRefresh;

    @NonNull
    public final ImageButton menuSearch;

    @NonNull
    public final ImageButton menuSettings;

    /**
     * Each rail view is looked up on its own, so any subset of the four may be null.
     */
    @Nullable
    public final LinearLayout rail;

    @Nullable
    public final ScrollView railScroll;

    @Nullable
    public final LinearLayout railTerminals;

    @Nullable
    public final FrameLayout railToggle;

    @NonNull
    public final ProgressBar searchProgress;

    @NonNull
    public final LinearLayout toolbar;

    @NonNull
    public final TextView toolbarTitle;

    /**
     * Private, so bind is the only path here and every NonNull argument has already passed its
     * null check.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView, @Nullable BottomNavigationView bottomNav,
            @NonNull ContentPagesBinding contentPages, @NonNull ImageButton menuAdd, @NonNull ImageButton menuManage,
            @NonNull ImageButton menuRefresh, @NonNull ImageButton menuSearch, @NonNull ImageButton menuSettings,
            @Nullable LinearLayout rail, @Nullable ScrollView railScroll, @Nullable LinearLayout railTerminals,
            @Nullable FrameLayout railToggle, @NonNull ProgressBar searchProgress, @NonNull LinearLayout toolbar,
            @NonNull TextView toolbarTitle) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.contentPages = contentPages;
        this.menuAdd = menuAdd;
        this.menuManage = menuManage;
        this.menuRefresh = menuRefresh;
        this.menuSearch = menuSearch;
        this.menuSettings = menuSettings;
        this.rail = rail;
        this.railScroll = railScroll;
        this.railTerminals = railTerminals;
        this.railToggle = railToggle;
        this.searchProgress = searchProgress;
        this.toolbar = toolbar;
        this.toolbarTitle = toolbarTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // The same view passed to bind, already cast to LinearLayout there.
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and no attach, the inflated root is returned detached, for the caller to
        // place, for example with setContentView.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attach false and adds the view by hand, because inflating with
        // attach true would return the parent, and bind needs the layout's own root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true, or this call throws.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Any break in this labeled block skips the return and falls through to the throw, with id
        // still holding the lookup that failed; if menuManage is absent, for example, the message
        // names R.id.menuManage.
        missingId: {
            // Optional in some layout variants
            id = R.id.bottomNav;
            // No null check, so a layout without bottom navigation still binds with this field
            // null.
            BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);

            id = R.id.contentPages;
            View contentPages = ViewBindings.findChildViewById(rootView, id);
            if (contentPages == null) {
                break missingId;
            }
            // The nested binding checks its own children, and any exception it throws propagates
            // out of this bind unchanged.
            ContentPagesBinding binding_contentPages = ContentPagesBinding.bind(contentPages);

            id = R.id.menuAdd;
            ImageButton menuAdd = ViewBindings.findChildViewById(rootView, id);
            if (menuAdd == null) {
                break missingId;
            }

            id = R.id.menuManage;
            ImageButton menuManage = ViewBindings.findChildViewById(rootView, id);
            if (menuManage == null) {
                break missingId;
            }

            id = R.id.menuRefresh;
            ImageButton menuRefresh = ViewBindings.findChildViewById(rootView, id);
            if (menuRefresh == null) {
                break missingId;
            }

            id = R.id.menuSearch;
            ImageButton menuSearch = ViewBindings.findChildViewById(rootView, id);
            if (menuSearch == null) {
                break missingId;
            }

            id = R.id.menuSettings;
            ImageButton menuSettings = ViewBindings.findChildViewById(rootView, id);
            if (menuSettings == null) {
                break missingId;
            }

            // Rail views are optional in some layout variants
            id = R.id.rail;
            LinearLayout rail = ViewBindings.findChildViewById(rootView, id);

            id = R.id.railScroll;
            ScrollView railScroll = ViewBindings.findChildViewById(rootView, id);

            id = R.id.railTerminals;
            LinearLayout railTerminals = ViewBindings.findChildViewById(rootView, id);

            id = R.id.railToggle;
            FrameLayout railToggle = ViewBindings.findChildViewById(rootView, id);

            // Lookups run in this fixed order, so when several required views are missing only the
            // first one in this order is reported.
            id = R.id.searchProgress;
            ProgressBar searchProgress = ViewBindings.findChildViewById(rootView, id);
            if (searchProgress == null) {
                break missingId;
            }

            id = R.id.toolbar;
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbarTitle;
            TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (toolbarTitle == null) {
                break missingId;
            }

            // The cast assumes the layout root is a LinearLayout; any other root type throws
            // ClassCastException here.
            return new ActivityMainBinding((LinearLayout) rootView, bottomNav, binding_contentPages, menuAdd,
                    menuManage, menuRefresh, menuSearch, menuSettings, rail, railScroll, railTerminals, railToggle,
                    searchProgress, toolbar, toolbarTitle);
        }
        // Turns the numeric id into its full resource name (package, type and entry) so the
        // message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
