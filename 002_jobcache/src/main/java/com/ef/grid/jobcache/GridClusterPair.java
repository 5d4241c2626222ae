package com.ef.grid.jobcache;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A grid (job manager) and one of its clusters. A blank cluster is kept as "", as Job keeps it, so the grid-only
 * pair equals (grid, "").
 */
public class GridClusterPair {

	private final String grid;
	private final String cluster;

	public GridClusterPair(final String grid, final String cluster) {
		this.grid = grid;
		this.cluster = StringUtils.isBlank(cluster) ? "" : cluster;
	}

	public GridClusterPair(final String grid) {
		this(grid, "");
	}

	public String getGrid() {
		return grid;
	}

	public String getCluster() {
		return cluster;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof GridClusterPair && Objects.equals(grid, ((GridClusterPair) obj).grid)
				&& cluster.equals(((GridClusterPair) obj).cluster);
	}

	@Override
	public int hashCode() {
		return Objects.hash(grid, cluster);
	}
}
