/*
 * Tracks disk usage for one directory: the bytes the directory uses, and the used and free bytes
 * and inodes of the file system holding it. updateData runs a configured script with the directory
 * appended, reads its output as properties, stores five numbers in data sources and saves the
 * mount point to a dot file in the spooler directory. updateData(FetchData) instead reloads the
 * values from fetched data and the mount point from that file. createElem builds a size chart,
 * optionally shared with other directories on the same disk, plus an inodes chart.
 * toHistoricalElem emits the used-size graphs.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.charts.AbstractChart;
import com.ef.statistics.charts.BarChart;
import com.ef.statistics.charts.PieChart;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileSystem extends AbstractResource {

	/**
	 * Bound used by isValidLong; a value equal to Long.MAX_VALUE is rejected as well.
	 */
	private static final BigInteger MAX_LONG_BIGINT = BigInteger
			.valueOf(Long.MAX_VALUE);

	private DataSource fsAvailInodesDs;
	private DataSource fsUsedInodesDs;
	private DataSource fsAvailSizeDs;
	private DataSource fsUsedSizeDs;

	private DataSource usedSizeDs;

	private static final String FS_OTHER_SIZE_COLOR = "0033FF";
	
	private static final String FS_AVAIL_INODES = "fsAvailInodes";
	private static final String FS_USED_INODES = "fsUsedInodes";
	private static final String FS_AVAIL_SIZE = "fsAvailSize";
	private static final String FS_USED_SIZE = "fsUsedSize";
	private static final String USED_SIZE = "usedSize";
	private static final String FS_AVAIL_INODES_COLOR = "33ee33";
	private static final String FS_USED_INODES_COLOR = "0033FF";
	private static final String FS_AVAIL_SIZE_COLOR = "33ee33";

	/**
	 * Read once by initializeDsList during construction; setting it later does not change the data
	 * source already created with it.
	 */
	private String usedSizeColor = "9933CC";

	private final File path;

	private String mountPoint;

	public FileSystem(ScriptletEnvironment raldanor, String dirPath,
			String name) {
		super(raldanor, name);

		// Relative paths are resolved against the working directory, and this absolute form is
		// what the script receives.
		this.path = new File(dirPath).getAbsoluteFile();

		/* if it's not a valid directory */
		if (!path.isDirectory()) {
			throw new IllegalArgumentException("Invalid directory path ("
					+ dirPath + ")");
		}

		initializeDsList();
		initializeGraphList();
	}

	void initializeDsList() {
		fsAvailInodesDs = new DataSource(DataSource.createDsName(getName(),
				FS_AVAIL_INODES), FS_AVAIL_INODES_COLOR, Configuration.getHeartbeat(getRaldanor()).intValue());
		fsUsedInodesDs = new DataSource(DataSource.createDsName(getName(),
				FS_USED_INODES), FS_USED_INODES_COLOR, Configuration.getHeartbeat(getRaldanor()).intValue());
		fsAvailSizeDs = new DataSource(DataSource.createDsName(getName(),
				FS_AVAIL_SIZE), FS_AVAIL_SIZE_COLOR, Configuration.getHeartbeat(getRaldanor()).intValue());
		fsUsedSizeDs = new DataSource(DataSource.createDsName(getName(),
				FS_USED_SIZE), Configuration.getHeartbeat(getRaldanor()).intValue());
		usedSizeDs = new DataSource(DataSource.createDsName(getName(),
				USED_SIZE), getUsedSizeColor(), Configuration.getHeartbeat(getRaldanor()).intValue());

		getDsList().add(fsAvailInodesDs);
		getDsList().add(fsUsedInodesDs);
		getDsList().add(fsAvailSizeDs);
		getDsList().add(fsUsedSizeDs);
		getDsList().add(usedSizeDs);
	}

	void initializeGraphList() {
		ArrayList<DataSource> graphDsList = new ArrayList<DataSource>();
		// Every graph gets this one-element list, so only the directory's used size is plotted,
		// and each graph carries that data source's name.
		graphDsList.add(getUsedSizeDs()); // Only used size is recorded.

		for (Integer timeInterval : Configuration.getGraphTimeIntervals(getRaldanor())) {
			getGraphList().add(
					new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()),
							getUsedSizeDs().getName(), graphDsList, getRaldanor(),
							timeInterval, Graph.GraphType.AREA, "Bytes"));

		}

	}

	public void updateData() {
		getLog().debug("Updating FileSystem data.");

		try {
			// The configured command is split on whitespace and the absolute path is appended as
			// the last argument, e.g. "cmd -x" becomes [cmd, -x, /abs/dir].
			String[] fsinfoCmd = ArrayUtils.add(StringUtils.split(Configuration.getFsInfoScript(getRaldanor())),
					getPath().toString());
			Process p = Runtime.getRuntime().exec(fsinfoCmd);
			getLog().debug("Executing command: " + String.join(" ", fsinfoCmd));

			// Output is read as key=value lines keyed by the FSProperty names.
			Properties fsProps = new Properties();
			InputStreamReader in = new InputStreamReader(p.getInputStream(),
					Charset.defaultCharset());
			try {
				fsProps.load(in);
			} finally {
				in.close();
				p.getErrorStream().close();
				p.getOutputStream().close();
				try {
					p.waitFor();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			mountPoint = fsProps.getProperty(FSProperty.FS_MOUNT_POINT.name());

			// A missing key yields null, which parseLongSafe logs and turns into 0.
			getUsedSizeDs().setValue(Long.valueOf(parseLongSafe(fsProps.getProperty(FSProperty.FS_PATH_USED_SIZE.name()))));
			getFsUsedSizeDs().setValue(Long.valueOf(parseLongSafe(fsProps.getProperty(FSProperty.FS_USED_SIZE.name()))));
			getFsAvailSizeDs().setValue(Long.valueOf(parseLongSafe(fsProps.getProperty(FSProperty.FS_AVAIL_SIZE.name()))));
			getFsUsedInodesDs().setValue(Long.valueOf(parseLongSafe(fsProps.getProperty(FSProperty.FS_USED_INODES.name()))));
			getFsAvailInodesDs().setValue(Long.valueOf(parseLongSafe(fsProps.getProperty(FSProperty.FS_AVAIL_INODES.name()))));

			// Persisting the mount point lets updateData(FetchData) restore it later without
			// running the script.
			Utils.writeFile(getMountPointFilePath(), mountPoint, getLog());
		} catch (IOException e) {
			// If starting the script or reading its output fails, the data sources and mountPoint
			// keep their previous values.
			getLog().error("Unable to get spoolers statistics information", e);
		}
	}

	/**
	 * Returns 0 for null, empty, non-digit or too-large input, logging the reason.
	 * StringUtils.isNumeric accepts digits only, so "-5" and "1.5" give 0. "9223372036854775807"
	 * (Long.MAX_VALUE) fails isValidLong and also gives 0.
	 */
	private long parseLongSafe(String number) {
		long result = 0;

		if(StringUtils.isNumeric(number)){

			if (isValidLong(new BigInteger(number))) {
				try {
					result = Long.parseLong(number);
				} catch (NumberFormatException e) {
					getLog().error(String.format("Unable to convert string (%s) to a number. %s",number,e.getMessage()));
				}
			}else{
				getLog().debug(String.format("Unable to convert string (%s). It exceeds Long size.",number));	
			}
		}else{
			getLog().error(String.format("Unable to convert string (%s) to a number. It's not a number.",number));
		}
		
		return result;
	}

	/**
	 * True only for values strictly below Long.MAX_VALUE. It also decides whether a file system's
	 * total size counts as finite in the size chart.
	 */
	boolean isValidLong(BigInteger number) {
		return MAX_LONG_BIGINT.compareTo(number) > 0;
	}

	/**
	 * Each data source is loaded from the fetched data. A value that cannot be read is logged and
	 * set to -1, and the loop continues with the next source.
	 */
	public void updateData(FetchData data) {
		for (DataSource ds : getDsList()) {
			try {
				ds.setValue(Double.valueOf(retrieveValue(data, ds.getName())));
				if (getLog().isDebugEnabled()) {
					getLog().debug("Retrieve value:"
							+ retrieveValue(data, ds.getName()) + " data:"
							+ data + " dsName:" + ds.getName());
				}
			} catch (Exception exc) {
				getLog().error(
						"Cannot read any value for data source ("
								+ ds.getName() + ")");
				ds.setValue(Double.valueOf(-1d));
			}
		}

		// Read mount point File
		mountPoint = readDataSourceFile(getMountPointFilePath());
	}

	/**
	 * Spaces become underscores, e.g. "app logs" gives ".app_logs.mountpoint".
	 */
	protected String getMountPointFileName() {
		return "." + getName().replaceAll(" ", "_") + ".mountpoint";
	}

	protected String getMountPointFilePath() {
		return Utils.getStatisticsSpoolerPath(getRaldanor()) + File.separator + getMountPointFileName();
	}

	/**
	 * The view is keyed by this instance's mount point, and each extra FileSystem adds a folder
	 * item and its own series. The inodes chart is added only when either inode count is positive.
	 */
	public Node createElem(Document document, FileSystem... otherFSList){
		Element viewElem = XmlUtils.createViewElem(document, "file-system",
				getMountPoint());

		viewElem.appendChild(XmlUtils.createDataItemElem(document, "folder", "",
				getName()));

		for (FileSystem otherFS : otherFSList) {
			viewElem.appendChild(XmlUtils.createDataItemElem(document, "folder", "",
					otherFS.getName()));
		}

		viewElem.appendChild(createFSChartElement(document, otherFSList));
		
		if(getFSUsedInodes()>0 || getFSAvailInodes()>0){
			viewElem.appendChild(createInodesChartElement(document));
		}

		return viewElem;
	}

	private Element createFSChartElement(Document document, FileSystem... otherFSList){
		List<String> seriesValues = new ArrayList<String>();
		List<String> seriesLabels = new ArrayList<String>();
		List<String> colors = new ArrayList<String>();

		Long pathUsedSize = getUsedSize();
		// Add this file system used size
		seriesValues.add(pathUsedSize.toString());
		seriesLabels.add(WordUtils.capitalize(getName())+ " Size: "+Utils.humanReadableByteCount(pathUsedSize, true, true));
		colors.add(getUsedSizeDs().getChartColorStr());
		
		// Add other files systems used size
		long otherUsedSize = 0l;
		
		for (FileSystem otherFS : otherFSList) {
			seriesValues.add(otherFS.getUsedSize().toString());
			seriesLabels.add(WordUtils.capitalize(otherFS.getName())
					+ " Size: "
					+ Utils.humanReadableByteCount(otherFS.getUsedSize(), true, true));
			colors.add(otherFS.getUsedSizeDs().getChartColorStr());
			otherUsedSize+=otherFS.getUsedSize();
		}

		// The "Other" slice is the file system's used bytes not covered by the listed directories,
		// e.g. 100 GB used minus 30 GB and 20 GB gives 50 GB. It is added only when the used size
		// is positive.
		Long fsUsedSize = getFSUsedSize();
		if(fsUsedSize>0l){
			// Add other fs used size
			Long otherSpace = fsUsedSize - pathUsedSize - otherUsedSize;
			seriesValues.add(otherSpace.toString());
			seriesLabels.add("Other: "+Utils.humanReadableByteCount(otherSpace, true,true));
			colors.add(FS_OTHER_SIZE_COLOR);
		}

		
		Element chartElem = document.createElementNS(
				"http://www.raldanor.com/2000/RaldaNor", "ef:chart");
		chartElem.setAttribute("type", "file-system");
		
		Long fsAvailSize = getFSAvailSize();
		// Summing as BigInteger avoids long overflow. A total not below Long.MAX_VALUE is treated
		// as unlimited and drawn as a grouped bar chart with no free-space series, labelled with
		// the used size.
		BigInteger totalSpace = BigInteger.valueOf(fsUsedSize).add(BigInteger.valueOf(fsAvailSize));

		if(isValidLong(totalSpace)){
			// Add available space
			seriesValues.add(fsAvailSize.toString());
			seriesLabels.add("Free Space: "+Utils.humanReadableByteCount(getFSAvailSize(),true, true));
			colors.add(getFsAvailSizeDs().getChartColorStr());
			PieChart chart = new PieChart("file-system",
					Utils.getArray(seriesValues),
					Utils.getArray(seriesLabels), Utils.getArray(colors), getRaldanor());
			chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);
			chartElem.setAttribute("description", totalSpace.toString());
			chartElem.appendChild(chart.toXmlElement(document));
		}else{
			BarChart chart = new BarChart("file-system",BarChart.BarsPosition.GROUPED,
					Utils.getArray(seriesValues),
					Utils.getArray(seriesLabels), Utils.getArray(colors), getRaldanor(),120,300);
			chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);
			chart.setValLabelsInterval(Utils.humanReadableByteCount(fsUsedSize, true, false));
			chartElem.setAttribute("description", "Unlimited Size");
			chartElem.appendChild(chart.toXmlElement(document));
		}
		
		return chartElem;
		
	}

	private Element createInodesChartElement(Document document) {

		// This total becomes the inodes chart's description.
		long totalInodes = getFSUsedInodes() + getFSAvailInodes();

		String[] seriesValues = { getFSUsedInodes().toString(),
				getFSAvailInodes().toString() };
		String[] seriesLabels = {
				"Used: "
						+ Utils.humanReadableByteCount(getFSUsedInodes(), false,
								true),
				"Free: "
						+ Utils.humanReadableByteCount(getFSAvailInodes(),
								false, true) };
		String[] colors = { getFsUsedInodesDs().getChartColorStr(),
				getFsAvailInodesDs().getChartColorStr() };

		PieChart chart = new PieChart("inodes", seriesValues, seriesLabels,
				colors, getRaldanor());
		chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);

		Element chartElem = document.createElementNS(
				"http://www.raldanor.com/2000/RaldaNor", "ef:chart");
		chartElem.setAttribute("type", "inodes");
		chartElem.setAttribute("description", Long.toString(totalInodes));
		chartElem.appendChild(chart.toXmlElement(document));
		return chartElem;
	}

	public Node toHistoricalElem(Document document) {
		Element viewElem = XmlUtils.createViewElem(document, "file-system", getName());

		for (Graph graph : getGraphList()) {
			// Keeps graphs named after the used-size data source, which covers every graph created
			// by initializeGraphList.
			if (getUsedSizeDs().getName().equals(graph.getName())) {
				viewElem.appendChild(graph.toElem(document));
			}
		}

		return viewElem;
	}

	private String readDataSourceFile(String filePath) {
		String fs = "?";
		File file = new File(filePath);

		if (file.exists()) {
			try {
				List<String> lines = Files.readAllLines(Paths.get(file.getAbsolutePath()),
						Charset.defaultCharset());
				if (!lines.isEmpty()) {
					// Only the first line is used.
					fs = lines.get(0);
				}
			} catch (IOException exc) {
				getLog().error(
						"Error reading file (" + file.getAbsolutePath() + ")",
						exc);
			}
		}

		return fs;
	}

	protected DataSource getFsAvailInodesDs() {
		return fsAvailInodesDs;
	}

	protected DataSource getFsUsedInodesDs() {
		return fsUsedInodesDs;
	}

	protected DataSource getFsAvailSizeDs() {
		return fsAvailSizeDs;
	}

	protected DataSource getFsUsedSizeDs() {
		return fsUsedSizeDs;
	}

	private Long getUsedSize() {
		// longValue truncates the stored number, so these accessors drop any fraction.
		return usedSizeDs.getValue().longValue();
	}
	
	private Long getFSUsedSize() {
		return fsUsedSizeDs.getValue().longValue();
	}

	private Long getFSAvailSize() {
		return fsAvailSizeDs.getValue().longValue();
	}

	private Long getFSUsedInodes() {
		return fsUsedInodesDs.getValue().longValue();
	}

	private Long getFSAvailInodes() {
		return fsAvailInodesDs.getValue().longValue();
	}

	public DataSource getUsedSizeDs() {
		return usedSizeDs;
	}

	public String getUsedSizeColor() {
		return usedSizeColor;
	}

	public void setUsedSizeColor(String usedSizeColor) {
		this.usedSizeColor = usedSizeColor;
	}

	public File getPath() {
		return path;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	/**
	 * Keys the script must print; each is looked up by its name().
	 */
	private enum FSProperty {
		FS_PATH_USED_SIZE, FS_MOUNT_POINT, FS_USED_SIZE, FS_AVAIL_SIZE, FS_USED_INODES, FS_AVAIL_INODES;
	}

}
