// Stand-in for the Paper server API: vibration particle data.
package org.bukkit;

public class Vibration {
    private final Destination destination;
    private final int arrivalTime;

    public Vibration(Destination destination, int arrivalTime) {
        this.destination = destination;
        this.arrivalTime = arrivalTime;
    }

    public Destination getDestination() {
        return destination;
    }

    public int getArrivalTime() {
        return arrivalTime;
    }

    public interface Destination {
        /**
         * Unlike Bukkit's class, this record takes only a Location, with no Block constructor and
         * no getBlock.
         */
        record BlockDestination(Location getLocation) implements Destination {
            public BlockDestination {
                getLocation = getLocation.clone();
            }
        }
    }
}
