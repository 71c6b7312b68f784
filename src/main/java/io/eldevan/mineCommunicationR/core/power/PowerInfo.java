package io.eldevan.mineCommunicationR.core.power;

/**
 * Information about a power station's current state.
 *
 * @param stationId          the power station ID
 * @param stationType        the power station type ID
 * @param stationDisplayName the power station display name
 * @param storedPower        current stored power
 * @param maxStorage         maximum storage capacity
 * @param generationRate     current generation rate per tick
 * @param consumptionRate    current consumption rate per tick
 * @param transmissionLoss   transmission loss (0-1, where 0 is no loss)
 * @param isConnected        whether connected via redstone wire
 * @param pathLength         length of redstone wire path
 */
public record PowerInfo(
		String stationId,
		String stationType,
		String stationDisplayName,
		double storedPower,
		double maxStorage,
		double generationRate,
		double consumptionRate,
		double transmissionLoss,
		boolean isConnected,
		int pathLength
) {

	/**
	 * Gets the storage percentage.
	 *
	 * @return storage percentage (0-100)
	 */
	public double getStoragePercentage() {
		// A capacity of zero or less yields 0 instead of dividing by zero. For example, 50 stored
		// of 200 gives 25.0.
		return maxStorage > 0 ? (storedPower / maxStorage) * 100 : 0;
	}

	/**
	 * Gets the effective power after transmission loss.
	 *
	 * @return effective power available
	 */
	public double getEffectivePower() {
		// For example, 1000 stored with a loss of 0.25 gives 750.
		return storedPower * (1.0 - transmissionLoss);
	}

	/**
	 * Gets the net generation rate (generation - consumption).
	 *
	 * @return net rate per tick
	 */
	public double getNetGenerationRate() {
		return generationRate - consumptionRate;
	}

	/**
	 * Gets the estimated ticks until empty at current consumption rate.
	 * Returns Long.MAX_VALUE if generation >= consumption.
	 *
	 * @return estimated ticks until depletion
	 */
	public long getEstimatedRuntime() {
		double netRate = getNetGenerationRate();
		// A net rate of zero or more means the store never drains, so Long.MAX_VALUE stands for
		// unlimited.
		if (netRate >= 0) {
			return Long.MAX_VALUE;
		}
		// The cast truncates: 100 stored at a net rate of -3 per tick gives 33 ticks.
		return (long) (storedPower / Math.abs(netRate));
	}

	/**
	 * Creates an empty PowerInfo for devices not connected to power.
	 *
	 * @return PowerInfo with no power station
	 */
	public static PowerInfo notConnected() {
		// Ids are null and all numbers are zero, so getStoragePercentage returns 0 and
		// getEstimatedRuntime returns Long.MAX_VALUE.
		return new PowerInfo(null, null, null, 0, 0, 0, 0, 0, false, 0);
	}
}
