// Stand-in for MPAndroidChart (no registry here serves it): what the chart's parts share.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class ComponentBase {
    protected boolean enabled = true;
    protected Typeface typeface;
    protected float textSize = 10f;
    protected int textColor;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setTypeface(Typeface tf) { typeface = tf; }
    public void setTextSize(float size) { textSize = size; }
    public void setTextColor(int color) { textColor = color; }
}
