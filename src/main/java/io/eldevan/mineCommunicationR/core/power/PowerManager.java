package io.eldevan.mineCommunicationR.core.power;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.power.station.GeothermalPowerStation;
import io.eldevan.mineCommunicationR.core.power.station.HydroPowerStation;
import io.eldevan.mineCommunicationR.core.power.station.PowerStation;
import io.eldevan.mineCommunicationR.core.power.station.PowerStationType;
import io.eldevan.mineCommunicationR.core.power.station.SolarPowerStation;
import io.eldevan.mineCommunicationR.core.power.station.ThermalPowerStation;
import io.eldevan.mineCommunicationR.core.storage.CacheManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.type.RedstoneWire;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages all power stations and the power distribution system.
 */
public class PowerManager {

	private final MineCommunicationR plugin;
	private final PowerNetwork powerNetwork;

	// Active power stations indexed by station ID
	private final Map<String, PowerStation> stations;

	// Location to station ID mapping for quick lookup
	private final Map<Location, String> locationToStationId;

	// Tick task
	private BukkitTask tickTask;
	/**
	 * updatePoweredRedstone replaces the tracked wire set with a new set on each run instead of
	 * mutating it.
	 */
	private BukkitTask redstoneUpdateTask;

	// Track powered redstone wires for state updates
	private Set<Location> poweredRedstoneWires = ConcurrentHashMap.newKeySet();

	// PDC keys for persistence
	private final NamespacedKey stationIdKey;
	private final NamespacedKey stationTypeKey;
	private final NamespacedKey storedPowerKey;
	private final NamespacedKey fuelBufferKey;
	private final NamespacedKey coolantBufferKey;

	public PowerManager(MineCommunicationR plugin) {
		this.plugin = plugin;
		this.powerNetwork = new PowerNetwork(plugin);
		this.stations = new ConcurrentHashMap<>();
		this.locationToStationId = new ConcurrentHashMap<>();

		// These key names are written into block data. Renaming one leaves stations saved under
		// the old name unreadable on load.
		this.stationIdKey = new NamespacedKey(plugin, "power_station_id");
		this.stationTypeKey = new NamespacedKey(plugin, "power_station_type");
		this.storedPowerKey = new NamespacedKey(plugin, "stored_power");
		this.fuelBufferKey = new NamespacedKey(plugin, "fuel_buffer");
		this.coolantBufferKey = new NamespacedKey(plugin, "coolant_buffer");
	}

	/**
	 * Initializes the power system.
	 */
	public void initialize() {
		// Load existing power stations from DB cache
		loadStationsFromCache();

		// Start the tick task
		startTickTask();

		// Start redstone update task (updates every second)
		startRedstoneUpdateTask();

		plugin.getLogger().info("Power system initialized");
	}

	/**
	 * Loads power stations from DB cache.
	 */
	private void loadStationsFromCache() {
		CacheManager cacheManager = plugin.getCacheManager();
		int loadedCount = 0;

		// For each power station type, get all devices from cache
		for (PowerStationType type : PowerStationType.values()) {
			// Cache device types are the station type id prefixed with "power_". This must match
			// how stations are registered in the cache.
			String deviceType = "power_" + type.getId();
			Set<String> deviceIds = cacheManager.getDevicesByType(deviceType);

			for (String deviceId : deviceIds) {
				Location location = cacheManager.getDeviceLocation(deviceId);
				// Devices without a cached location are skipped and not counted.
				if (location == null) continue;

				// Load the full station data from the block's PDC
				PowerStation station = loadStationFromBlock(location);
				// loadStationFromBlock registers the station itself, so only the count happens
				// here. Null covers a block with no tile state, no saved id or type, or an unknown
				// type.
				if (station != null) {
					loadedCount++;
				}
			}
		}

		if (loadedCount > 0) {
			plugin.getLogger().info("Loaded " + loadedCount + " power stations from cache");
		}
	}

	/**
	 * Shuts down the power system.
	 */
	public void shutdown() {
		// The tasks are cancelled first so neither one runs against the maps after they are
		// cleared below.
		if (tickTask != null) {
			tickTask.cancel();
		}
		if (redstoneUpdateTask != null) {
			redstoneUpdateTask.cancel();
		}

		// Clear redstone power before shutdown
		clearAllPoweredRedstone();

		// Save all station data
		for (PowerStation station : stations.values()) {
			// Writes the current stored power and buffers into each block so that
			// loadStationsFromCache can restore them on the next start.
			saveStationData(station);
		}

		stations.clear();
		locationToStationId.clear();

		plugin.getLogger().info("Power system shutdown");
	}

	/**
	 * Starts the power station tick task.
	 */
	private void startTickTask() {
		// Runs on the main thread every tick, starting one tick after scheduling. Each station's
		// tick() runs once per server tick.
		tickTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
			for (PowerStation station : stations.values()) {
				station.tick();
			}
		}, 1L, 1L);
	}

	/**
	 * Creates a new power station.
	 *
	 * @param type     the power station type
	 * @param location the block location
	 * @return the created power station
	 */
	public PowerStation createStation(PowerStationType type, Location location) {
		// A random UUID gives each station an id that does not depend on its location.
		String stationId = UUID.randomUUID().toString();
		PowerStation station = createStationInstance(type, stationId, location);

		// Registering in both maps keeps lookups by id and by location consistent.
		stations.put(stationId, station);
		locationToStationId.put(location, stationId);

		// Store data in block PDC for persistence
		saveStationData(station);

		return station;
	}

	/**
	 * Creates a station instance based on type.
	 */
	private PowerStation createStationInstance(PowerStationType type, String stationId, Location location) {
		// The switch expression has no default, so adding a PowerStationType without a case here
		// fails to compile.
		return switch (type) {
			case THERMAL -> new ThermalPowerStation(plugin, stationId, location);
			case HYDRO -> new HydroPowerStation(plugin, stationId, location);
			case GEOTHERMAL -> new GeothermalPowerStation(plugin, stationId, location);
			case SOLAR -> new SolarPowerStation(plugin, stationId, location);
		};
	}

	/**
	 * Removes a power station.
	 *
	 * @param stationId the station ID to remove
	 * @return true if removed
	 */
	public boolean removeStation(String stationId) {
		// An unknown id returns false without touching the location map or the block.
		PowerStation station = stations.remove(stationId);
		if (station == null) return false;

		// The station's own location is the key it was registered under, so this removes that
		// mapping.
		locationToStationId.remove(station.getLocation());

		// Clear block PDC data
		clearStationData(station.getLocation());

		return true;
	}

	/**
	 * Removes a power station by location.
	 *
	 * @param location the block location
	 * @return true if removed
	 */
	public boolean removeStationAt(Location location) {
		// Only stations held in memory are found. A block that carries station data but was never
		// loaded returns false.
		String stationId = locationToStationId.get(location);
		if (stationId == null) return false;

		return removeStation(stationId);
	}

	/**
	 * Gets a power station by ID.
	 *
	 * @param stationId the station ID
	 * @return the station or null
	 */
	public PowerStation getStation(String stationId) {
		return stations.get(stationId);
	}

	/**
	 * Gets a power station by location.
	 *
	 * @param location the block location
	 * @return the station or null
	 */
	public PowerStation getStationAt(Location location) {
		String stationId = locationToStationId.get(location);
		if (stationId == null) return null;

		return stations.get(stationId);
	}

	/**
	 * Checks if a location is a power station.
	 *
	 * @param location the location to check
	 * @return true if it's a power station
	 */
	public boolean isStation(Location location) {
		return locationToStationId.containsKey(location);
	}

	/**
	 * Gets all power stations.
	 *
	 * @return collection of all stations
	 */
	public Collection<PowerStation> getAllStations() {
		// A read-only view backed by the live map, so it reflects later additions and removals.
		return Collections.unmodifiableCollection(stations.values());
	}

	/**
	 * Finds the connected power station for a location.
	 *
	 * @param deviceLocation the device location
	 * @return the connected station or null
	 */
	public PowerStation findConnectedStation(Location deviceLocation) {
		// Returns the first station, in map iteration order, that has any wire path. When several
		// stations are connected, which one wins is not defined.
		for (PowerStation station : stations.values()) {
			int pathLength = powerNetwork.findPathLength(station.getLocation(), deviceLocation);
			// findPathLength returns -1 when there is no path and at least 2 when there is one, so
			// this only excludes -1.
			if (pathLength > 0) {
				return station;
			}
		}
		return null;
	}

	/**
	 * Gets the path length to a device location.
	 *
	 * @param deviceLocation the device location
	 * @return the path length, or -1 if not connected
	 */
	public int getPathLength(Location deviceLocation) {
		// Walks the stations in the same way as findConnectedStation, but returns the length
		// instead of the station.
		for (PowerStation station : stations.values()) {
			int pathLength = powerNetwork.findPathLength(station.getLocation(), deviceLocation);
			if (pathLength > 0) {
				return pathLength;
			}
		}
		return -1;
	}

	/**
	 * Gets the power network.
	 *
	 * @return the power network
	 */
	public PowerNetwork getPowerNetwork() {
		return powerNetwork;
	}

	/**
	 * Saves station data to block PDC.
	 */
	private void saveStationData(PowerStation station) {
		Block block = station.getBlock();
		// Only tile states can hold PDC data, so other blocks get no persisted station data.
		if (block == null || !(block.getState() instanceof TileState tileState)) {
			return;
		}

		PersistentDataContainer pdc = tileState.getPersistentDataContainer();
		pdc.set(stationIdKey, PersistentDataType.STRING, station.getStationId());
		pdc.set(stationTypeKey, PersistentDataType.STRING, station.getType().getId());
		pdc.set(storedPowerKey, PersistentDataType.DOUBLE, station.getStoredPower());

		// Save type-specific data
		if (station instanceof ThermalPowerStation thermal) {
			pdc.set(fuelBufferKey, PersistentDataType.DOUBLE, thermal.getFuelBuffer());
		}
		if (station instanceof GeothermalPowerStation geothermal) {
			pdc.set(coolantBufferKey, PersistentDataType.DOUBLE, geothermal.getCoolantBuffer());
		}

		// Changes to a TileState snapshot reach the world block only after update().
		tileState.update();
	}

	/**
	 * Clears station data from block PDC.
	 */
	private void clearStationData(Location location) {
		Block block = location.getBlock();
		if (!(block.getState() instanceof TileState tileState)) {
			return;
		}

		PersistentDataContainer pdc = tileState.getPersistentDataContainer();
		// All keys are removed whatever the station type, because removing an absent key changes
		// nothing.
		pdc.remove(stationIdKey);
		pdc.remove(stationTypeKey);
		pdc.remove(storedPowerKey);
		pdc.remove(fuelBufferKey);
		pdc.remove(coolantBufferKey);

		tileState.update();
	}

	/**
	 * Loads a station from block PDC data.
	 */
	public PowerStation loadStationFromBlock(Location location) {
		// Also registers the new instance in both maps, replacing any entry with the same id or
		// location.
		Block block = location.getBlock();
		if (!(block.getState() instanceof TileState tileState)) {
			return null;
		}

		PersistentDataContainer pdc = tileState.getPersistentDataContainer();
		String stationId = pdc.get(stationIdKey, PersistentDataType.STRING);
		String typeId = pdc.get(stationTypeKey, PersistentDataType.STRING);

		// A block missing either the id or the type is not treated as a station.
		if (stationId == null || typeId == null) {
			return null;
		}

		PowerStationType type = PowerStationType.fromId(typeId);
		// A type id that fromId cannot resolve makes the load return null.
		if (type == null) {
			return null;
		}

		PowerStation station = createStationInstance(type, stationId, location);

		// Restore data
		Double storedPower = pdc.get(storedPowerKey, PersistentDataType.DOUBLE);
		// Without a saved value, the new instance keeps its initial stored power.
		if (storedPower != null) {
			station.setStoredPower(storedPower);
		}

		if (station instanceof ThermalPowerStation thermal) {
			Double fuelBuffer = pdc.get(fuelBufferKey, PersistentDataType.DOUBLE);
			if (fuelBuffer != null) {
				thermal.setFuelBuffer(fuelBuffer);
			}
		}
		if (station instanceof GeothermalPowerStation geothermal) {
			Double coolantBuffer = pdc.get(coolantBufferKey, PersistentDataType.DOUBLE);
			if (coolantBuffer != null) {
				geothermal.setCoolantBuffer(coolantBuffer);
			}
		}

		// Register
		stations.put(stationId, station);
		locationToStationId.put(location, stationId);

		return station;
	}

	/**
	 * Checks if a block is a registered power station.
	 */
	public boolean isRegisteredStation(Location location) {
		// Reads block data only, not the in-memory maps, so this is true for saved stations that
		// were never loaded.
		Block block = location.getBlock();
		if (!(block.getState() instanceof TileState tileState)) {
			return false;
		}

		PersistentDataContainer pdc = tileState.getPersistentDataContainer();
		return pdc.has(stationIdKey, PersistentDataType.STRING);
	}

	/**
	 * Gets the station ID key.
	 */
	public NamespacedKey getStationIdKey() {
		return stationIdKey;
	}

	// ==================== Redstone Power Management ====================

	/**
	 * Starts the redstone state update task.
	 */
	private void startRedstoneUpdateTask() {
		// Update every second (20 ticks)
		redstoneUpdateTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::updatePoweredRedstone, 20L, 20L);
	}

	/**
	 * Updates powered redstone wires based on station power status.
	 */
	private void updatePoweredRedstone() {
		// Compute newly powered wires
		Set<Location> newPoweredWires = ConcurrentHashMap.newKeySet();

		for (PowerStation station : stations.values()) {
			// Only stations with stored power above zero drive their wires.
			if (station.getStoredPower() > 0) {
				// Power this station and find all connected wires
				Set<Location> wires = powerNetwork.getConnectedRedstoneWires(station.getLocation());
				newPoweredWires.addAll(wires);
			}
		}

		// Turn off wires that are no longer powered
		for (Location loc : poweredRedstoneWires) {
			// Diffing against the previous set touches only wires whose state changed since the
			// last run.
			if (!newPoweredWires.contains(loc)) {
				setRedstonePower(loc, 0);
			}
		}

		// Turn on newly powered wires
		for (Location loc : newPoweredWires) {
			if (!poweredRedstoneWires.contains(loc)) {
				// 15 is the highest redstone power level.
				setRedstonePower(loc, 15);
			}
		}

		// Update tracking set
		poweredRedstoneWires = newPoweredWires;
	}

	/**
	 * Sets the redstone power level of a block.
	 */
	private void setRedstonePower(Location location, int power) {
		Block block = location.getBlock();
		// Wires that were broken or replaced since they were tracked are skipped.
		if (block.getType() != Material.REDSTONE_WIRE) {
			return;
		}

		if (!(block.getBlockData() instanceof RedstoneWire wire)) {
			return;
		}

		wire.setPower(power);
		block.setBlockData(wire, false); // false = don't update neighbors (prevents cascade)
	}

	/**
	 * Clears all powered redstone wires.
	 */
	private void clearAllPoweredRedstone() {
		// Runs at shutdown after the update task is cancelled, so no tracked wire is left at 15 by
		// this manager.
		for (Location loc : poweredRedstoneWires) {
			setRedstonePower(loc, 0);
		}
		poweredRedstoneWires.clear();
	}
}
