/*
 * Measures AspectRatioImageView holding a 600 by 300 drawable, a 2:1 ratio, under AT_MOST limits
 * to check how its constrain, ratioViewId and widthRatio attributes size it.
 */
package com.renrilin.guitarcoveralbummusic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * ratioViewId and widthRatio are set together or not at all.
     */
    private AspectRatioImageView view(String constrain, String ratioViewId, String widthRatio) {
        final Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, constrain);
        if (ratioViewId != null) {
            attributes.addAttribute(R.attr.ratioViewId, ratioViewId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        final AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(600, 300);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsTheDrawableInTheBoxWhenBothAreConstrained() {
        final AspectRatioImageView view = view("width|height", null, null);
        // In a 300 by 200 box, the full width of 300 gives a height of 300 / 2 = 150, which fits
        // under 200.
        measure(view, 300, 200);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthOnlySetsTheHeightFromTheWidth() {
        final AspectRatioImageView view = view("width", null, null);
        // Height follows the width, 300 / 2 = 150, even though 1000 would be allowed.
        measure(view, 300, 1000);
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorWithTheIdNarrowsTheBox() {
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        final FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        final AspectRatioImageView view = view("width|height", "@android:id/content", "0.5");
        parent.addView(view);
        // The ancestor is 400 wide and widthRatio is 0.5, so the width is held to 200 and the
        // height to 200 / 2 = 100.
        measure(view, 300, 200);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void withNoAncestorOfTheIdTheViewInAWindowKeepsTheBox() {
        final FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // button1 names no ancestor of the view, so the 300 wide box is kept.
        final AspectRatioImageView view = view("width|height", "@android:id/button1", "0.5");
        parent.addView(view);
        measure(view, 300, 200);
        assertEquals(300, view.getMeasuredWidth());
    }
}
