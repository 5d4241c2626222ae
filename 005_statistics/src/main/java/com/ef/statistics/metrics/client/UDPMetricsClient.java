/*
 * Packs metric strings into UTF-8 UDP datagrams and sends them through a caller-supplied socket to
 * a fixed host and port. sendMetrics joins metrics with no separator and flushes the buffered text
 * before any metric that would bring it to 512 bytes or more. sendPacket skips blank text and
 * resolves the host again on every send.
 */
package com.ef.statistics.metrics.client;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Client implementation for metrics
 */
public class UDPMetricsClient implements MetricsClient {
	private final DatagramSocket socket;

	private final String addr;

	private final int port;

	private static final int MAX_PACKET_SIZE = 512;

	public UDPMetricsClient(DatagramSocket socket, String addr, int port) {
		if (socket == null) {
			throw new IllegalArgumentException("socket cannot be null");
		}

		this.socket = socket;
		this.addr = addr;
		this.port = port;
	}

	public void sendMetrics(List<String> metricList) throws IOException {
		if (metricList == null) {
			throw new IllegalArgumentException("Metric list cannot be null");
		}

		StringBuilder packetString = new StringBuilder();

		for (String metric : metricList) {

			// Example: 500 buffered bytes plus a 20-byte metric give 520 >= 512, so the 500 bytes
			// are sent first. A lone metric of 600 bytes flushes an empty buffer, which sendPacket
			// ignores, and then goes out oversized on the next flush.
			if (metric.getBytes(Charsets.UTF_8).length
					+ packetString.toString().getBytes(Charsets.UTF_8).length >= MAX_PACKET_SIZE) {
				sendPacket(packetString.toString());
				packetString.setLength(0);
			}

			packetString.append(metric);

		}

		sendPacket(packetString.toString());

	}

	private void sendPacket(String message) throws IOException {

		if (StringUtils.isBlank(message)) {
			return;
		}

		byte[] buffer = message.getBytes(Charsets.UTF_8);
		socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(addr), port));

	}
}
