// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, NORMAL, HIGH, MONITOR }
