// Stand-in for PlaceholderAPI (a server plugin), written for this project; not the real library.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

/** One %identifier_params% provider. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    /** True to stay registered across PlaceholderAPI reloads. */
    public boolean persist() { return false; }

    /** The value for params, or null when the expansion does not know it. */
    public abstract String onRequest(OfflinePlayer player, String params);

    public final boolean register() { return PlaceholderAPI.register(this); }
    public final void unregister() { PlaceholderAPI.unregister(this); }
}
