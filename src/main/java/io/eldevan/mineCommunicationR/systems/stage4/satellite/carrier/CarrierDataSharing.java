/*
 * Links a satellite carrier to a base-station carrier with the same owner, so that membership of
 * the base-station carrier grants access to the satellite carrier. Linking sets the linked id and
 * turns sharing on, unlinking clears both, and each change is persisted through the satellite
 * carrier manager. hasAccessViaLinkedCarrier defers to the linked carrier's canAccess only while
 * sharing is on and the link still resolves.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.Carrier;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.CarrierManager;

import java.util.UUID;

public class CarrierDataSharing {

    private final MineCommunicationR plugin;
    private final SatelliteCarrierManager satelliteCarrierManager;
    private final CarrierManager baseStationCarrierManager;

    public CarrierDataSharing(MineCommunicationR plugin,
                             SatelliteCarrierManager satelliteCarrierManager,
                             CarrierManager baseStationCarrierManager) {
        this.plugin = plugin;
        this.satelliteCarrierManager = satelliteCarrierManager;
        this.baseStationCarrierManager = baseStationCarrierManager;
    }

    /**
     * Returns false without changing anything if either carrier is unknown or their owners differ;
     * a successful call overwrites any earlier link.
     */
    public boolean linkCarriers(String satelliteCarrierId, String baseStationCarrierId) {
        SatelliteCarrier satCarrier = satelliteCarrierManager.getCarrier(satelliteCarrierId);
        Carrier bsCarrier = baseStationCarrierManager.getCarrier(baseStationCarrierId);

        if (satCarrier == null || bsCarrier == null) {
            return false;
        }

        if (!satCarrier.getOwner().equals(bsCarrier.getOwner())) {
            return false;
        }

        satCarrier.setLinkedBaseStationCarrierId(baseStationCarrierId);
        satCarrier.setSharingEnabled(true);
        // Saved after both setters so the stored record holds the link and the flag together.
        satelliteCarrierManager.saveCarrier(satCarrier);

        return true;
    }

    /**
     * Succeeds and saves even when the carrier had no link.
     */
    public boolean unlinkCarriers(String satelliteCarrierId) {
        SatelliteCarrier satCarrier = satelliteCarrierManager.getCarrier(satelliteCarrierId);
        if (satCarrier == null) {
            return false;
        }

        satCarrier.setLinkedBaseStationCarrierId(null);
        satCarrier.setSharingEnabled(false);
        satelliteCarrierManager.saveCarrier(satCarrier);

        return true;
    }

    public boolean hasAccessViaLinkedCarrier(UUID playerId, String satelliteCarrierId) {
        SatelliteCarrier satCarrier = satelliteCarrierManager.getCarrier(satelliteCarrierId);
        if (satCarrier == null || !satCarrier.isSharingEnabled()) {
            return false;
        }

        // The flag and the id are checked separately because their setters can change each one
        // independently.
        String linkedId = satCarrier.getLinkedBaseStationCarrierId();
        if (linkedId == null) {
            return false;
        }

        Carrier bsCarrier = baseStationCarrierManager.getCarrier(linkedId);
        if (bsCarrier == null) {
            return false;
        }

        // Access follows the base-station carrier's rules only; the satellite carrier's own
        // subscriber list and public flag play no part here.
        return bsCarrier.canAccess(playerId);
    }
}
