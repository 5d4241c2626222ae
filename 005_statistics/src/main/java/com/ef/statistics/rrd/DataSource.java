package com.ef.statistics.rrd;

import java.awt.Color;

import org.rrd4j.DsType;
import org.rrd4j.core.DsDef;

/** Stores information about DataSource (resource). */
public class DataSource {

    /**
     * The resource part of a DS name is cut to this many characters. The constructors cut whole
     * names to NAME_MAX_LENGTH.
     */
    private static final int PREFIX_MAX_LENGTH = 17;
    private static final int NAME_MAX_LENGTH = 50;
    private static final String NAME_SEPARATOR = ".";

    private String name;
    private int heartbeat;
    private String chartColor;
    private Double value;
    private DsDef definition;

    /**
     * Create new data source for given resource.
     *
     * @param dsName RRD DataSource name.
     * @param dsChartColor Color value of data source.
     * @param heartbeat time period in seconds for this data source.
     */
    public DataSource(final String dsName, final String dsChartColor, final int heartbeat) {
        this.name = checkDsName(dsName);
        this.heartbeat = heartbeat;
        this.chartColor = dsChartColor;
        // GAUGE stores each value as given. A minimum of 0 and a NaN maximum leave no upper bound.
        // The heartbeat is read from the field set just above, so that assignment must come first.
        this.definition = new DsDef(this.name, DsType.GAUGE, this.getHeartbeat(), 0, Double.NaN);
        this.value = 0D;
    }

    /**
     * Create new data source for given resource.
     *
     * @param dsName RRD DataSource name.
     * @param heartbeat time period in seconds for this data source.
     */
    public DataSource(final String dsName, final int heartbeat) {
        // The heartbeat goes only into the DsDef and the field keeps its default 0. The color
        // defaults to black.
        this.name = checkDsName(dsName);
        this.chartColor = "000000";
        this.definition = new DsDef(this.name, DsType.GAUGE, heartbeat, 0, Double.NaN);
        this.value = 0D;
    }

    /**
     * Truncates dsName to the maximum allowed length.
     *
     * @param dsName RRD DataSource name.
     * @return DS name cut to at most NAME_MAX_LENGTH chars.
     */
    private String checkDsName(final String dsName) {
        final String filteredDsName;
        if (dsName.length() > NAME_MAX_LENGTH) {
            filteredDsName = dsName.substring(0, NAME_MAX_LENGTH);
        } else {
            filteredDsName = dsName;
        }
        return filteredDsName;
    }

    /**
     * Create valid ds name from resource name and datasource name.
     *
     * @param resource Resource name from which ds name will be extracted.
     * @param datasource Datasource name.
     * @return DsName.
     */
    public static String createDsName(final String resource, final String datasource) {
        return getDsPrefix(resource) + NAME_SEPARATOR + datasource;
    }

    /**
     * Create prefix for ds name.
     *
     * @param resource Resource name from which ds name will be extracted.
     * @return Ds prefix.
     */
    public static String getDsPrefix(final String resource) {
        final String prefix;
        if (resource.length() > PREFIX_MAX_LENGTH) {
            prefix = resource.substring(0, PREFIX_MAX_LENGTH);
        } else {
            prefix = resource;
        }
        return prefix;
    }

    /**
     * Returns heartbeat value for DsDef.
     *
     * @return Heartbeat
     */
    private int getHeartbeat() {
        return this.heartbeat;
    }

    /**
     * Returns color value as string (hex format): RRGGBB.
     *
     * @return Color value as string, for example 000000.
     */
    public String getChartColorStr() {
        return this.chartColor;
    }

    /**
     * Returns color value as Color object.
     *
     * @return Color representation of this object.
     */
    public Color getChartColor() {
        // Expects six hex digits without "#", as in "000000". Anything Color.decode cannot parse
        // throws NumberFormatException.
        return Color.decode("#" + this.chartColor);
    }

    /**
     * Updates data source value (not rrd).
     *
     * @param dsValue data source value loaded from java resources (e.g. memory)
     */
    public void setValue(final Double dsValue) {
        value = dsValue;
    }

    /**
     * Updates data source value (not rrd).
     *
     * @param dsValue data source value loaded from java resources (e.g. memory)
     */
    public void setValue(final Long dsValue) {
        // A null Long throws NullPointerException, while the Double overload stores null as given.
        value = dsValue.doubleValue();
    }

    /**
     * Updates data source value (not rrd).
     *
     * @param dsValue data source value loaded from java resources (e.g. memory)
     */
    public void setValue(final int dsValue) {
        value = (double) dsValue;
    }

    /**
     * Changes only the name field; the DsDef keeps the name it was built with.
     */
    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setChartColor(final String chartColor) {
        this.chartColor = chartColor;
    }

    public Double getValue() {
        return value;
    }

    public DsDef getDefinition() {
        return definition;
    }
}
