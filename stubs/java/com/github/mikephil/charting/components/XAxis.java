// Stand-in for MPAndroidChart (no registry here serves it): the x axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
