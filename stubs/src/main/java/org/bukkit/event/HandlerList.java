// Stand-in for the Paper server API: per-event handler list (dispatch is done by the plug-in manager).
package org.bukkit.event;

public class HandlerList {
}
