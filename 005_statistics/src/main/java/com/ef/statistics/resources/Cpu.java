/*
 * Collects CPU figures for one server from a ServerInfo and renders them as XML views. The
 * constructor registers one load-average data source and one area graph per configured time
 * interval. updateData polls the server only while its status is OK. It stores the load average in
 * the data source and the CPU load as a percentage in a field, and toElem reads both back to build
 * a data item and a stacked bar chart. Fetched historical data is ignored, so toHistoricalElem
 * only emits the graphs.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.charts.AbstractChart;
import com.ef.statistics.charts.BarChart;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Cpu extends AbstractResource {


	private final ServerInfo serverInfo;
	/**
	 * Percentage from the last successful poll; it stays 0.0 until one succeeds and keeps its old
	 * value while the server is not OK.
	 */
	private Double cpuLoad = 0.0;

	private DataSource loadAvgDs;
	
	private static final String LOAD = "load";
	private static final String LOAD_COLOR = "3399CC";
	private static final Integer PERCENT_FACTOR = 100;

	public Cpu(ScriptletEnvironment raldanor, ServerInfo serverInfo) {
		super(raldanor,"cpu");
		this.serverInfo = serverInfo;

		// The data source must exist before the graphs, which are built from getDsList and the
		// load data source name.
		initializeDsList();
		initializeGraphList();

	}

	private void initializeDsList() {
		loadAvgDs = new DataSource(DataSource.createDsName(getName(), LOAD), LOAD_COLOR, Configuration.getHeartbeat(getRaldanor()).intValue());
		getDsList().add(loadAvgDs);
	}

	private void initializeGraphList() {
		for (Integer timeInterval : Configuration.getGraphTimeIntervals(getRaldanor())) {
			Graph loadAvgGraph = new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()), getGraphName(getServerInfo().getHost(),getLoadAvgDs().getName()), getDsList(),
							getRaldanor(), timeInterval, Graph.GraphType.AREA, "Runnables (1m)");
			loadAvgGraph.setUseIntegerYGrid(true);
			getGraphList().add(loadAvgGraph);
		}
		
		
	}

	@Override
	public void updateData() {
		getLog().debug("Updating Cpu data.");


		if(checkServerinfoStatus()){
			double loadAvg = getServerInfo().getSystemLoadAverage();
			DecimalFormat numberFormat = new DecimalFormat("#.##",
					DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			// The fraction is rounded to two decimals before scaling, so 0.4567 formats as "0.46"
			// and becomes about 46. English symbols keep the decimal point parseable by
			// Double.parseDouble under any default locale.
			cpuLoad = (Double.parseDouble(numberFormat.format(getServerInfo().getSystemCpuLoad()))) * PERCENT_FACTOR;

			getLog().debug("Updating data with the following information: loadAvg ("+loadAvg+"), cpuLoad ("+cpuLoad+")"); 
			setLoadAvg(loadAvg);
		}else{
			getLog().warn("Server "+serverInfo.getHost()+" is unavailable.");
		}
	}

	private boolean checkServerinfoStatus() {
		return ServerInfo.Status.OK == serverInfo.getStatus();
	}

	@Override
	public void updateData(FetchData data) {
		//Nothing to do, it doesn't handle historical data.
	}

	public Node toHistoricalElem(Document document) {
		Element viewElem = XmlUtils.createViewElem(document, getName());
		
		for (Graph graph : getGraphList()) {
			viewElem.appendChild(graph.toElem(document));
		}
		
		return viewElem;
	}

	public Node toElem(Document document) {
		
		
		Element viewElem = XmlUtils.createViewElem(document, getName());
		
		if(checkServerinfoStatus()){
			viewElem.appendChild(XmlUtils.createDataItemElem(document, "load-avg", "load-average", String.valueOf(getLoadAvg())));
			viewElem.appendChild(createChartElement(document));

		}else{
			viewElem.appendChild(XmlUtils.createWarningElem(document, "Server Unavailable"));
		}
		
		return viewElem;
	}

	private Element createChartElement(Document document) {
		// intValue truncates, so a load of 46.9 is shown and charted as 46 %.
		String[] seriesNames = {"Current Load: "+cpuLoad.intValue()+" %"};
		String[] seriesValues = {String.valueOf(cpuLoad.intValue())};
		String[] colors = {getLoadAvgDs().getChartColorStr()};
		
		
		BarChart chart = new BarChart("cpu", BarChart.BarsPosition.STACKED, seriesValues, seriesNames, colors, getRaldanor());
		// The scale is fixed at 0 to 100, with one label step covering the whole range.
		chart.setValLabelsInterval(PERCENT_FACTOR);
		chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);
		chart.setMax(PERCENT_FACTOR);

		Element chartElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:chart");
		chartElem.appendChild(chart.toXmlElement(document));

		return chartElem;
	}
	
	public void setLoadAvg(Double loadAvgValue){
		getLoadAvgDs().setValue(loadAvgValue);
	}

	public Double getLoadAvg(){
		return getLoadAvgDs().getValue();
	}

	private ServerInfo getServerInfo() {
		return serverInfo;
	}

	public DataSource getLoadAvgDs() {
		return loadAvgDs;
	}

	public void setLoadAvgDs(DataSource loadAvgDs) {
		this.loadAvgDs = loadAvgDs;
	}
}
