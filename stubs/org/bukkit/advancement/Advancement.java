// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.advancement;

public interface Advancement {
    /** Null for advancements without a display (recipes, hidden roots). */
    AdvancementDisplay getDisplay();
}
