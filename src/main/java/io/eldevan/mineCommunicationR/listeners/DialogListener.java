/*
 * A named listener class that passes the plugin to BaseDialogHandler, which supplies its whole
 * behaviour.
 */
package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.BaseDialogHandler;

public class DialogListener extends BaseDialogHandler {

    public DialogListener(MineCommunicationR plugin) {
        super(plugin);
    }
}
