// Stand-in for the Paper server API: a parrot.
package org.bukkit.entity;

public interface Parrot extends Tameable {
}
