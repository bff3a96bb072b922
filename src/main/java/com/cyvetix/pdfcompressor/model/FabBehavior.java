/*
 * Lifts a LinearLayout in a CoordinatorLayout by the visible height of any Snackbar layout it
 * depends on.
 */
package com.cyvetix.pdfcompressor.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class FabBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    public FabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
        // With a 100 px Snackbar at translation 0 this gives -100, and while it slides in at 40 it
        // gives -60. min keeps the shift at or below 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

}
