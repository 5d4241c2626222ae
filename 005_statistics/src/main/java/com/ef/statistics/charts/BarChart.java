/*
 * Adds the bar chart's own attributes to the element that AbstractChart builds. The bar layout is
 * always written; width, height, value-label interval and max are written only when set. Width and
 * height are fixed at construction, while the interval and max are read only when the element is
 * built.
 */
package com.ef.statistics.charts;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Bars, stacked in one bar or side by side, with an optional fixed maximum and value-label step.
 */
public class BarChart extends AbstractChart {

    public enum BarsPosition { STACKED, GROUPED }

    private final BarsPosition barsPosition;
    private final Integer width;
    private final Integer height;
    private String valLabelsInterval;
    private Integer max;

    public BarChart(String name, BarsPosition barsPosition, String[] values, String[] labels, String[] colors,
            ScriptletEnvironment raldanor) {
        // The environment argument is not used. Width and height stay null, so the element gets
        // neither attribute.
        this(name, barsPosition, values, labels, colors, null, null);
    }

    public BarChart(String name, BarsPosition barsPosition, String[] values, String[] labels, String[] colors,
            ScriptletEnvironment raldanor, int width, int height) {
        this(name, barsPosition, values, labels, colors, Integer.valueOf(width), Integer.valueOf(height));
    }

    private BarChart(String name, BarsPosition barsPosition, String[] values, String[] labels, String[] colors,
            Integer width, Integer height) {
        super("bar", name, values, labels, colors);
        this.barsPosition = barsPosition;
        this.width = width;
        this.height = height;
    }

    public void setValLabelsInterval(Integer valLabelsInterval) {
        // Stored as text so both setters feed the same attribute; a null Integer clears it.
        this.valLabelsInterval = str(valLabelsInterval);
    }

    public void setValLabelsInterval(String valLabelsInterval) {
        this.valLabelsInterval = valLabelsInterval;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    @Override
    protected void setAttributes(Element chart) {
        chart.setAttribute("bars", barsPosition.name().toLowerCase(Locale.ROOT));
        // Each pair is an attribute name and its value, and a null value skips that attribute. For
        // example, with only max 100 set on a chart built without a size, the element gets bars
        // and max="100".
        String[][] attributes = {{"width", str(width)}, {"height", str(height)},
            {"val-labels-interval", valLabelsInterval}, {"max", str(max)}};
        for (String[] a : attributes) {
            if (a[1] != null) {
                chart.setAttribute(a[0], a[1]);
            }
        }
    }

    private static String str(Integer value) {
        return value == null ? null : value.toString();
    }
}
