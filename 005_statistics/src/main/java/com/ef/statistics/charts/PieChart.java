package com.ef.statistics.charts;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

/**
 * Slices of a whole, e.g. used and free space.
 */
public class PieChart extends AbstractChart {

    public PieChart(String name, String[] values, String[] labels, String[] colors, ScriptletEnvironment raldanor) {
        super("pie", name, values, labels, colors);
    }

    @Override
    protected void setAttributes(Element chart) {
        // a pie has no attributes beyond the common ones
    }
}
