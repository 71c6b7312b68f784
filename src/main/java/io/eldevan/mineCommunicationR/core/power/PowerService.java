package io.eldevan.mineCommunicationR.core.power;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * Service interface for other plugins to query power status.
 */
public interface PowerService {

	/**
	 * Checks if a device has power (connected and power > 0).
	 *
	 * @param deviceId the device ID
	 * @return true if device has power
	 */
	boolean hasPower(String deviceId);

	/**
	 * Checks if a location has power.
	 *
	 * @param location the device location
	 * @return true if the location has power
	 */
	boolean hasPower(Location location);

	/**
	 * Attempts to consume power for a device action.
	 *
	 * @param deviceId    the device ID
	 * @param powerAmount the amount of power to consume
	 * @return true if power was consumed successfully
	 */
	boolean consumePower(String deviceId, double powerAmount);

	/**
	 * Gets the power information for a device.
	 *
	 * @param deviceId the device ID
	 * @return the power info
	 */
	PowerInfo getPowerInfo(String deviceId);

	/**
	 * Gets the power information for a location.
	 *
	 * @param location the device location
	 * @return the power info
	 */
	PowerInfo getPowerInfo(Location location);

	/**
	 * Gets the connected power station for a device.
	 *
	 * @param deviceId the device ID
	 * @return the power station block or null
	 */
	Block getConnectedPowerStation(String deviceId);

	/**
	 * Gets the transmission loss for a device.
	 *
	 * @param stationId the power station ID
	 * @param deviceId  the device ID
	 * @return the loss multiplier (0-1)
	 */
	double calculateTransmissionLoss(String stationId, String deviceId);
}
