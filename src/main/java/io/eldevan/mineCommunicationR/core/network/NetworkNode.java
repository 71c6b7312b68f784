package io.eldevan.mineCommunicationR.core.network;

import org.bukkit.Location;

/**
 * Interface for network nodes.
 */
public interface NetworkNode {

	/**
	 * Gets the node ID.
	 */
	String getNodeId();

	/**
	 * Gets the node location.
	 */
	Location getLocation();

	/**
	 * Gets the node type.
	 */
	NodeType getNodeType();

	/**
	 * Checks if the node is online.
	 */
	boolean isOnline();

	/**
	 * Network node types.
	 */
	enum NodeType {
		/**
		 * Reordering these constants changes their ordinal() values and the order of values().
		 */
		TELEGRAPH_STATION,
		TELEPHONE_DEVICE,
		TELEPHONE_EXCHANGE,
		FIBER_SWITCH,
		BASE_STATION,
		GROUND_STATION,
		BROADCAST_STATION
	}
}
