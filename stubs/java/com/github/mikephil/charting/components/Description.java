// Stand-in for MPAndroidChart (no registry here serves it): the chart's description label.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
