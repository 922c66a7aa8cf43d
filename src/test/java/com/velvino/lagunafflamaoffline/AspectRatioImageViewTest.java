/*
 * Inflates the audio screen layout under Robolectric, measures its header view within AT_MOST
 * limits and checks that the measured size keeps the drawable's aspect ratio.
 */
package com.velvino.lagunafflamaoffline;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static View header(int screenWidth, int screenHeight) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout screen = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.audio_screen, null);
        screen.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
        View header = screen.findViewById(R.id.header);
        int intrinsicWidth = ((AspectRatioImageView) header).getDrawable().getIntrinsicWidth();
        int intrinsicHeight = ((AspectRatioImageView) header).getDrawable().getIntrinsicHeight();
        header.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        // Compares the ratios by cross-multiplying, intrinsic width times measured height against
        // intrinsic height times measured width, within intrinsicWidth + intrinsicHeight, which
        // allows each measured side to be one pixel off from rounding.
        assertEquals(intrinsicWidth * header.getMeasuredHeight(), intrinsicHeight * header.getMeasuredWidth(), intrinsicWidth + intrinsicHeight);
        return header;
    }

    @Test
    public void keepsTheArtsRatioWithinTheScreensShare() {
        // In a tall 1000x4000 area, the width is what limits the header, so it takes the full
        // 1000.
        assertEquals(1000, header(1000, 4000).getMeasuredWidth());
        // In a wide 4000x1000 area the height comes out at 400, not 1000, so the header stays well
        // below the available height.
        assertEquals(400, header(4000, 1000).getMeasuredHeight());
    }
}
