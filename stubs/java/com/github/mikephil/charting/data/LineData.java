// Stand-in for MPAndroidChart (no registry here serves it): the data sets a line chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(ILineDataSet... dataSets) { this.dataSets = Arrays.asList(dataSets); }

    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public int getDataSetCount() { return dataSets.size(); }

    public void addEntry(Entry e, int dataSetIndex) { dataSets.get(dataSetIndex).addEntry(e); }

    /**
     * Empty in this stub, whereas MPAndroidChart's notifyDataChanged recalculates the data's
     * minimum and maximum values.
     */
    public void notifyDataChanged() {
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets)
            count += set.getEntryCount();
        return count;
    }
}
