/*
 * Checks how AspectRatioImageView measures itself: view() builds one from an attribute set, as a
 * layout would, holding a 200 by 100 shape drawable, and measure() gives it AT_MOST limits and
 * reads back the size. The tests cover the three aspect modes, a cap taken from an ancestor with
 * the music_controls id, and a drawable with no intrinsic size.
 */
package com.renvafen.ilbas2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Inflates the view as a layout does, with attributes from the app's own styleable. */
    private AspectRatioImageView view(int mode, String widthRatio, String heightRatio, boolean constrained) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, String.valueOf(mode));
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) attrs.addAttribute(R.attr.heightRatio, heightRatio);
        // The constraint names the id of the ancestor whose size caps the view; the cap test gives
        // its FrameLayout that id.
        if (constrained) attrs.addAttribute(R.attr.ratioConstraint, "@+id/music_controls");
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        // A 2:1 drawable, so the expected sizes in the first two tests keep the width twice the
        // height.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesItselfFromTheDrawableAspectRatio() {
        // mode 1: height from width; mode 2: width from height; mode 3: fits inside both.
        assertEquals(150, measure(view(1, null, null, false), 300, 1000)[1]);
        assertEquals(160, measure(view(2, null, null, false), 1000, 80)[0]);
        // Mode 3 in a 300 by 300 box: the width is the tighter limit, so the size is 300 by 150.
        int[] both = measure(view(3, null, null, false), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void isCappedAtAFractionOfTheConstraintAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // A widthRatio of 0.5 on the 400-pixel ancestor gives 200, and the 2:1 drawable then gives
        // height 100.
        AspectRatioImageView view = view(3, "0.5", "1", true);
        ancestor.addView(view);
        int[] size = measure(view, 300, 300);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);

        // Shown in a window with no such ancestor: the walk ends at the window's root, uncapped.
        view = view(3, "0.5", "1", true);
        activity.setContentView(view);
        size = measure(view, 300, 300);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    @Test
    public void drawableWithoutIntrinsicSizeKeepsTheDefaultMeasurement() {
        AspectRatioImageView view = view(3, null, null, false);
        view.setImageDrawable(new ColorDrawable(0xff00ff00));
        // ColorDrawable reports -1 for its intrinsic width and height, so the view keeps the exact
        // 300 by 120 it is given.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }
}
