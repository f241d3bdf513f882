/*
 * Binds the spinner_dropdown_dark layout, whose root is itself a single TextView, so the binding
 * holds only that root and does no child lookups. Both inflate overloads end in bind, which only
 * checks and casts the view.
 */
package com.welvatec.lematrix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.welvatec.lematrix.R;

public final class SpinnerDropdownDarkBinding implements ViewBinding {

    @NonNull
    private final TextView rootView;

    private SpinnerDropdownDarkBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static SpinnerDropdownDarkBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SpinnerDropdownDarkBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the returned view as the TextView itself. A given parent only
        // supplies LayoutParams, and it must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.spinner_dropdown_dark, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SpinnerDropdownDarkBinding bind(@NonNull View rootView) {
        // This check gives a NullPointerException that names rootView. A non-null view that is not
        // a TextView fails instead at the cast below with ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new SpinnerDropdownDarkBinding((TextView) rootView);
    }
}
