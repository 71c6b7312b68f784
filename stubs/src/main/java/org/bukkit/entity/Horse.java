// Stand-in for the Paper server API: a horse.
package org.bukkit.entity;

public interface Horse extends Tameable {
}
