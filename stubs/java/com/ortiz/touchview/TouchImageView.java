// Stand-in for the TouchImageView library (no registry here serves it): an ImageView that shows the
// bitmap it is given; the app calls nothing beyond ImageView.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * No pinch zoom, unlike the library.
 */
public class TouchImageView extends ImageView {
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
