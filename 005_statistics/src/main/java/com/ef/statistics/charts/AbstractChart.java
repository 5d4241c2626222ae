package com.ef.statistics.charts;

import com.ef.statistics.XmlUtils;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A chart that the portal page draws: one ef:item (label, value, color) per series, in an element named after
 * the chart type, e.g. ef:pie-chart.
 */
public abstract class AbstractChart {

    public enum LegendPosition { LEFT }

    private final String type;
    private final String name;
    private final String[] values;
    private final String[] labels;
    private final String[] colors;
    private LegendPosition legendPosition;

    protected AbstractChart(String type, String name, String[] values, String[] labels, String[] colors) {
        this.type = type;
        this.name = name;
        this.values = values;
        this.labels = labels;
        this.colors = colors;
    }

    public void setLegendPosition(LegendPosition legendPosition) {
        this.legendPosition = legendPosition;
    }

    /** Sets the attributes of the chart type on its element. */
    protected abstract void setAttributes(Element chart);

    public Node toXmlElement(Document document) {
        Element chart = document.createElementNS(XmlUtils.NS, "ef:" + type + "-chart");
        chart.setAttribute("name", name);
        if (legendPosition != null) {
            chart.setAttribute("legend", legendPosition.name().toLowerCase(Locale.ROOT));
        }
        setAttributes(chart);
        for (int i = 0; i < values.length; i++) {
            Element item = document.createElementNS(XmlUtils.NS, "ef:item");
            item.setAttribute("label", labels[i]);
            item.setAttribute("value", values[i]);
            item.setAttribute("color", "#" + colors[i]);
            chart.appendChild(item);
        }
        return chart;
    }
}
