/*
 * Checks under Robolectric that FabBehavior ties the layout only to a Snackbar layout. It also
 * checks that the layout is lifted by the snackbar's height less the snackbar's own downward
 * translation, and never pushed below its resting position.
 */
package com.cyvetix.pdfcompressor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FabBehaviorTest {

    @Test
    public void movesTheLayoutUpBySnackbarHeightAndNeverBelowItsPlace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light);
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        LinearLayout child = new LinearLayout(activity);
        Snackbar.SnackbarLayout snackbar = new Snackbar.SnackbarLayout(activity);
        // The snackbar is given a 48-pixel height here, and every expected offset below is derived
        // from it.
        snackbar.layout(0, 0, 100, 48);
        FabBehavior behavior = new FabBehavior(activity, null);

        assertTrue(behavior.layoutDependsOn(parent, child, snackbar));
        assertFalse(behavior.layoutDependsOn(parent, child, new View(activity)));

        behavior.onDependentViewChanged(parent, child, snackbar);
        // With the snackbar untranslated, 0 - 48 gives -48.
        assertEquals(-48f, child.getTranslationY(), 0f);

        snackbar.setTranslationY(20);
        behavior.onDependentViewChanged(parent, child, snackbar);
        // With the snackbar slid down by 20, 20 - 48 gives -28, so the child follows it down.
        assertEquals(-28f, child.getTranslationY(), 0f);

        snackbar.setTranslationY(100);
        behavior.onDependentViewChanged(parent, child, snackbar);
        // Slid by 100, more than its height, the snackbar would give 100 - 48 = 52, but the
        // expected value is 0, so the child is never moved below its place.
        assertEquals(0f, child.getTranslationY(), 0f);
    }
}
