/*
 * Limits on how many messages and devices list views show, and a device limit for admins.
 */
package io.eldevan.mineCommunicationR.core.constants;

public final class DisplayConstants {

    private DisplayConstants() {
    }

    public static final int MESSAGE_LIST_LIMIT = 20;

    public static final int DEVICE_LIST_LIMIT = 10;

    public static final int ADMIN_MAX_DEVICES = 15;
}
