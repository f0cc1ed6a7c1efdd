// Stand-in for MPAndroidChart (no registry here serves it): the selected reading's data set.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int dataSetIndex;

    /**
     * Drops x and y, which MPAndroidChart's Highlight keeps.
     */
    public Highlight(float x, float y, int dataSetIndex) {
        this.dataSetIndex = dataSetIndex;
    }

    public int getDataSetIndex() { return dataSetIndex; }
}
