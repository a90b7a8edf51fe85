// Stand-in for PlaceholderAPI (a server plugin), written for this project; not the real library.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** One %identifier_params% provider. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    /** True to stay registered across PlaceholderAPI reloads. */
    public boolean persist() { return false; }

    public boolean canRegister() { return true; }

    /** The value for params, or null when the expansion does not know it. */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    public final boolean register() { return canRegister() && PlaceholderAPI.register(this); }
    public final void unregister() { PlaceholderAPI.unregister(this); }
    public boolean isRegistered() { return PlaceholderAPI.isRegistered(getIdentifier()); }
}
