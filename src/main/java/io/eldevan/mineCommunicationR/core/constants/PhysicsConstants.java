/*
 * Propagation speeds in metres per second: sound in air and light in a vacuum.
 */
package io.eldevan.mineCommunicationR.core.constants;

public final class PhysicsConstants {

    private PhysicsConstants() {
    }

    public static final double SPEED_OF_SOUND = 343.0;

    public static final double SPEED_OF_LIGHT = 299_792_458.0;
}
