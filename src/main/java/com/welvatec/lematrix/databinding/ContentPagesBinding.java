/*
 * Binds the content_pages layout to typed, final references for its root FrameLayout and
 * twenty-three descendant views: scroll views, frame layouts, linear-layout panels and containers,
 * text views, buttons, an edit text and a progress bar. Both inflate overloads end in bind. bind
 * looks up each view by id in a fixed order and then either builds the binding or throws, naming
 * the first id it could not find. Callers reach the views through the public fields and the root
 * through getRoot.
 */
package com.welvatec.lematrix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvatec.lematrix.R;

public final class ContentPagesBinding implements ViewBinding {

    /**
     * Top-level view of the inflated layout. bind casts the given view to FrameLayout before
     * storing it here, so getRoot can return that type without a further cast.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Each public field holds the view whose id has the same name. bind fills every one of them or
     * creates no instance at all, so none of these is null on a constructed binding.
     */
    @NonNull
    public final Button btnEmptySearch;

    /**
     * Typed as TextView rather than Button, so only TextView members are reachable through this
     * field; the same holds for btnModeList.
     */
    @NonNull
    public final TextView btnModeGrid;

    @NonNull
    public final TextView btnModeList;

    @NonNull
    public final Button btnRetry;

    @NonNull
    public final LinearLayout catContent;

    @NonNull
    public final TextView catSummary;

    @NonNull
    public final TextView catTitle;

    @NonNull
    public final ScrollView categoryScreen;

    @NonNull
    public final FrameLayout consoleHost;

    @NonNull
    public final FrameLayout consoleScreen;

    @NonNull
    public final LinearLayout emptyPanel;

    @NonNull
    public final LinearLayout errorPanel;

    @NonNull
    public final TextView errorText;

    @NonNull
    public final EditText etFilter;

    @NonNull
    public final LinearLayout homeContent;

    @NonNull
    public final ScrollView homeScreen;

    @NonNull
    public final FrameLayout localScreen;

    @NonNull
    public final LinearLayout manageList;

    @NonNull
    public final ScrollView manageScreen;

    @NonNull
    public final LinearLayout offlinePanel;

    @NonNull
    public final TextView offlineText;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final TextView tvSummary;

    /**
     * Private, so bind is the only caller; it passes arguments only after every lookup has
     * returned a non-null view.
     */
    private ContentPagesBinding(@NonNull FrameLayout rootView, @NonNull Button btnEmptySearch,
            @NonNull TextView btnModeGrid, @NonNull TextView btnModeList, @NonNull Button btnRetry,
            @NonNull LinearLayout catContent, @NonNull TextView catSummary, @NonNull TextView catTitle,
            @NonNull ScrollView categoryScreen, @NonNull FrameLayout consoleHost,
            @NonNull FrameLayout consoleScreen, @NonNull LinearLayout emptyPanel,
            @NonNull LinearLayout errorPanel, @NonNull TextView errorText, @NonNull EditText etFilter,
            @NonNull LinearLayout homeContent, @NonNull ScrollView homeScreen,
            @NonNull FrameLayout localScreen, @NonNull LinearLayout manageList,
            @NonNull ScrollView manageScreen, @NonNull LinearLayout offlinePanel,
            @NonNull TextView offlineText, @NonNull ProgressBar progress, @NonNull TextView tvSummary) {
        this.rootView = rootView;
        this.btnEmptySearch = btnEmptySearch;
        this.btnModeGrid = btnModeGrid;
        this.btnModeList = btnModeList;
        this.btnRetry = btnRetry;
        this.catContent = catContent;
        this.catSummary = catSummary;
        this.catTitle = catTitle;
        this.categoryScreen = categoryScreen;
        this.consoleHost = consoleHost;
        this.consoleScreen = consoleScreen;
        this.emptyPanel = emptyPanel;
        this.errorPanel = errorPanel;
        this.errorText = errorText;
        this.etFilter = etFilter;
        this.homeContent = homeContent;
        this.homeScreen = homeScreen;
        this.localScreen = localScreen;
        this.manageList = manageList;
        this.manageScreen = manageScreen;
        this.offlinePanel = offlinePanel;
        this.offlineText = offlineText;
        this.progress = progress;
        this.tvSummary = tvSummary;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the view is left detached and gets no LayoutParams from a
     * parent; the caller must add getRoot to a hierarchy itself.
     */
    @NonNull
    public static ContentPagesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ContentPagesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here lets the parent only supply LayoutParams. Attaching is done
        // separately so that root stays the layout's own root; with attachToRoot true the inflater
        // would return the parent instead.
        View root = inflater.inflate(R.layout.content_pages, parent, false);
        // A non-null parent is required whenever attachToParent is true, since addView is then
        // called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // Lookups start from the inflated root, not the parent, so other children of the parent
        // never match an id here.
        return bind(root);
    }

    @NonNull
    public static ContentPagesBinding bind(@NonNull View rootView) {
        // Each lookup stores its id first, so a missing view can be reported by name below.
        int id;
        // Every failed lookup jumps past the return to the error path below, with id still holding
        // the id that failed; success leaves the block only through the return. Because the order
        // is fixed, if both btnRetry and progress were absent the message would name btnRetry.
        missingId: {
            id = R.id.btnEmptySearch;
            // findChildViewById searches rootView's children and their subtrees and returns null
            // when no view carries the id. A view of another type with that id fails here with
            // ClassCastException instead.
            Button btnEmptySearch = ViewBindings.findChildViewById(rootView, id);
            if (btnEmptySearch == null) {
                break missingId;
            }

            id = R.id.btnModeGrid;
            TextView btnModeGrid = ViewBindings.findChildViewById(rootView, id);
            if (btnModeGrid == null) {
                break missingId;
            }

            id = R.id.btnModeList;
            TextView btnModeList = ViewBindings.findChildViewById(rootView, id);
            if (btnModeList == null) {
                break missingId;
            }

            id = R.id.btnRetry;
            Button btnRetry = ViewBindings.findChildViewById(rootView, id);
            if (btnRetry == null) {
                break missingId;
            }

            id = R.id.catContent;
            LinearLayout catContent = ViewBindings.findChildViewById(rootView, id);
            if (catContent == null) {
                break missingId;
            }

            id = R.id.catSummary;
            TextView catSummary = ViewBindings.findChildViewById(rootView, id);
            if (catSummary == null) {
                break missingId;
            }

            id = R.id.catTitle;
            TextView catTitle = ViewBindings.findChildViewById(rootView, id);
            if (catTitle == null) {
                break missingId;
            }

            id = R.id.categoryScreen;
            ScrollView categoryScreen = ViewBindings.findChildViewById(rootView, id);
            if (categoryScreen == null) {
                break missingId;
            }

            id = R.id.consoleHost;
            FrameLayout consoleHost = ViewBindings.findChildViewById(rootView, id);
            if (consoleHost == null) {
                break missingId;
            }

            id = R.id.consoleScreen;
            FrameLayout consoleScreen = ViewBindings.findChildViewById(rootView, id);
            if (consoleScreen == null) {
                break missingId;
            }

            id = R.id.emptyPanel;
            LinearLayout emptyPanel = ViewBindings.findChildViewById(rootView, id);
            if (emptyPanel == null) {
                break missingId;
            }

            id = R.id.errorPanel;
            LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
            if (errorPanel == null) {
                break missingId;
            }

            id = R.id.errorText;
            TextView errorText = ViewBindings.findChildViewById(rootView, id);
            if (errorText == null) {
                break missingId;
            }

            id = R.id.etFilter;
            EditText etFilter = ViewBindings.findChildViewById(rootView, id);
            if (etFilter == null) {
                break missingId;
            }

            id = R.id.homeContent;
            LinearLayout homeContent = ViewBindings.findChildViewById(rootView, id);
            if (homeContent == null) {
                break missingId;
            }

            id = R.id.homeScreen;
            ScrollView homeScreen = ViewBindings.findChildViewById(rootView, id);
            if (homeScreen == null) {
                break missingId;
            }

            id = R.id.localScreen;
            FrameLayout localScreen = ViewBindings.findChildViewById(rootView, id);
            if (localScreen == null) {
                break missingId;
            }

            id = R.id.manageList;
            LinearLayout manageList = ViewBindings.findChildViewById(rootView, id);
            if (manageList == null) {
                break missingId;
            }

            id = R.id.manageScreen;
            ScrollView manageScreen = ViewBindings.findChildViewById(rootView, id);
            if (manageScreen == null) {
                break missingId;
            }

            id = R.id.offlinePanel;
            LinearLayout offlinePanel = ViewBindings.findChildViewById(rootView, id);
            if (offlinePanel == null) {
                break missingId;
            }

            id = R.id.offlineText;
            TextView offlineText = ViewBindings.findChildViewById(rootView, id);
            if (offlineText == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.tvSummary;
            TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
            if (tvSummary == null) {
                break missingId;
            }

            // The root cast succeeds only if the layout's root is a FrameLayout; any other root
            // type throws ClassCastException here, after all lookups have passed.
            return new ContentPagesBinding((FrameLayout) rootView, btnEmptySearch, btnModeGrid,
                    btnModeList, btnRetry, catContent, catSummary, catTitle, categoryScreen,
                    consoleHost, consoleScreen, emptyPanel, errorPanel, errorText, etFilter,
                    homeContent, homeScreen, localScreen, manageList, manageScreen, offlinePanel,
                    offlineText, progress, tvSummary);
        }
        // getResourceName turns the numeric id into its package:type/entry name, so the message
        // shows a readable id rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means no caller ever receives a partly bound
        // instance.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
