package io.eldevan.mineCommunicationR.core.power;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Manages redstone wire connections between power stations and device blocks.
 * Handles path finding and transmission loss calculation.
 */
public class PowerNetwork {

	/**
	 * All six neighbours. These are used to find the wires touching the station and to test
	 * whether a wire touches the target.
	 */
	private static final BlockFace[] ADJACENT_FACES = {
			BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST,
			BlockFace.UP, BlockFace.DOWN
	};

	/**
	 * Steps from wire to wire use only these faces, plus one block up or down.
	 */
	private static final BlockFace[] HORIZONTAL_FACES = {
			BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
	};

	// Maximum search distance for redstone wire path
	private final int maxDistance;

	// Loss per block of redstone wire (0-1, representing percentage)
	private final double lossPerBlock;

	public PowerNetwork(MineCommunicationR plugin) {
		// When the config lacks these keys, the defaults are a loss of 0.005 per block and a
		// search limit of 100.
		this.lossPerBlock = plugin.getConfigManager().getConfig()
				.getDouble("power.transmission.loss_per_block", 0.005);
		this.maxDistance = plugin.getConfigManager().getConfig()
				.getInt("power.transmission.max_distance", 100);
	}

	/**
	 * Finds a connected redstone wire path between a power station and a device location.
	 *
	 * @param stationLocation the power station location
	 * @param targetLocation  the target device location (must be adjacent to a redstone wire)
	 * @return the path length in blocks, or -1 if no path exists
	 */
	public int findPathLength(Location stationLocation, Location targetLocation) {
		// BFS to find the shortest path through redstone wires
		Set<Location> visited = new HashSet<>();
		Queue<PathNode> queue = new LinkedList<>();

		// Start from stations adjacent block positions
		Block stationBlock = stationLocation.getBlock();
		for (BlockFace face : ADJACENT_FACES) {
			Block adjacent = stationBlock.getRelative(face);
			if (isRedstoneWire(adjacent)) {
				Location adjLoc = adjacent.getLocation();
				visited.add(adjLoc);
				// Wires touching the station count as distance 1.
				queue.add(new PathNode(adjLoc, 1));
			}
		}

		// BFS
		while (!queue.isEmpty()) {
			PathNode current = queue.poll();

			// Nodes beyond maxDistance are not expanded, which bounds the search.
			if (current.distance > maxDistance) {
				continue;
			}

			// Check if this redstone wire is adjacent to the target
			Block currentBlock = current.location.getBlock();
			for (BlockFace face : ADJACENT_FACES) {
				Block adjacent = currentBlock.getRelative(face);
				Location adjLoc = adjacent.getLocation();
				// The target only has to touch a wire on one of six faces and does not need to be
				// a wire itself. A station and a target both next to the same wire give 2.
				if (!visited.contains(adjLoc)
						&& adjLoc.getBlockX() == targetLocation.getBlockX()
						&& adjLoc.getBlockY() == targetLocation.getBlockY()
						&& adjLoc.getBlockZ() == targetLocation.getBlockZ()) {
					return current.distance + 1;
				}
			}

			// Add connected redstone wires
			for (Block connectedWire : getConnectedRedstoneWires(currentBlock)) {
				Location wireLoc = connectedWire.getLocation();
				if (!visited.contains(wireLoc)) {
					visited.add(wireLoc);
					queue.add(new PathNode(wireLoc, current.distance + 1));
				}
			}
		}

		return -1; // No path found
	}

	/**
	 * Calculates the transmission loss multiplier based on path length.
	 *
	 * @param pathLength the path length in blocks
	 * @return the loss multiplier (0-1, where 0 means no loss and 1 means complete loss)
	 */
	public double calculateTransmissionLoss(int pathLength) {
		// Zero or -1 (no path) means total loss. At 0.005 per block, 40 blocks give 0.2, and 200
		// or more blocks cap at 1.0.
		if (pathLength <= 0) {
			return 1.0;
		}
		// Each block causes lossPerBlock percentage of power loss
		return Math.min(1.0, pathLength * lossPerBlock);
	}

	/**
	 * Calculates the effective power after transmission loss.
	 *
	 * @param power      the original power
	 * @param pathLength the path length in blocks
	 * @return the effective power after loss
	 */
	public double calculateEffectivePower(double power, int pathLength) {
		double loss = calculateTransmissionLoss(pathLength);
		// For example, 100 power over 40 blocks at 0.005 per block gives 80.
		return power * (1.0 - loss);
	}

	/**
	 * Checks if a block is a redstone wire.
	 */
	private boolean isRedstoneWire(Block block) {
		return block.getType() == Material.REDSTONE_WIRE;
	}

	/**
	 * Gets connected redstone wires from a block.
	 * Only checks horizontal faces and their vertical neighbors.
	 */
	private List<Block> getConnectedRedstoneWires(Block redstoneBlock) {
		List<Block> connected = new ArrayList<>();

		// Check horizontal directions
		for (BlockFace face : HORIZONTAL_FACES) {
			Block horizontal = redstoneBlock.getRelative(face);

			// Direct horizontal connection
			if (isRedstoneWire(horizontal)) {
				connected.add(horizontal);
			}

			// Check up (wire can go up if the horizontal neighbor is solid)
			Block aboveHorizontal = horizontal.getRelative(BlockFace.UP);
			// A wire one block higher counts only when the neighbour it sits on is solid.
			if (isRedstoneWire(aboveHorizontal) && horizontal.getType().isSolid()) {
				connected.add(aboveHorizontal);
			}

			// Check down (wire below the horizontal position)
			// Only if the horizontal neighbor is not solid
			Block belowHorizontal = horizontal.getRelative(BlockFace.DOWN);
			// Stepping down is blocked when the horizontal neighbour is solid.
			if (isRedstoneWire(belowHorizontal) && !horizontal.getType().isSolid()) {
				connected.add(belowHorizontal);
			}
		}

		return connected;
	}

	/**
	 * Gets all connected redstone wire locations from a power station.
	 * Uses BFS to find all wires powered by the station.
	 *
	 * @param stationLocation the power station location
	 * @return set of all connected redstone wire locations
	 */
	public Set<Location> getConnectedRedstoneWires(Location stationLocation) {
		Set<Location> redstoneWires = new HashSet<>();
		Queue<Location> queue = new LinkedList<>();

		// Start from stations adjacent block positions
		Block stationBlock = stationLocation.getBlock();
		for (BlockFace face : ADJACENT_FACES) {
			Block adjacent = stationBlock.getRelative(face);
			if (isRedstoneWire(adjacent)) {
				Location adjLoc = adjacent.getLocation();
				if (!redstoneWires.contains(adjLoc)) {
					redstoneWires.add(adjLoc);
					queue.add(adjLoc);
				}
			}
		}

		// BFS to find all connected wires
		while (!queue.isEmpty()) {
			Location current = queue.poll();

			// Limit the number of wires collected in large networks
			if (redstoneWires.size() > maxDistance) {
				// Collection stops once more than maxDistance wires are gathered. The check runs
				// before each expansion, so the result can hold a few wires more than the limit.
				break;
			}

			// Add all connected wires
			Block currentBlock = current.getBlock();
			for (Block connectedWire : getConnectedRedstoneWires(currentBlock)) {
				Location wireLoc = connectedWire.getLocation();
				if (!redstoneWires.contains(wireLoc)) {
					redstoneWires.add(wireLoc);
					queue.add(wireLoc);
				}
			}
		}

		return redstoneWires;
	}

	/**
	 * Gets the loss per block setting.
	 *
	 * @return the loss per block
	 */
	public double getLossPerBlock() {
		return lossPerBlock;
	}

	/**
	 * Gets the max distance setting.
	 *
	 * @return the max distance
	 */
	public int getMaxDistance() {
		return maxDistance;
	}

	/**
	 * Represents a node in the path search.
	 */
	private record PathNode(Location location, int distance) {
	}
}
