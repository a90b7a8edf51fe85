// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        // Bukkit makes the owning plugin the default executor and blanks the usage, but this stub
        // leaves the executor null and the usage at "/name".
        this.owningPlugin = owner;
    }

    public Plugin getPlugin() { return owningPlugin; }
    public void setExecutor(CommandExecutor value) { executor = value; }
    public void setTabCompleter(TabCompleter value) { completer = value; }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled())
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.", null);
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName(), ex);
        }
        if (!success && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter use = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> result = use == null ? null : use.onTabComplete(sender, this, alias, args);
        // A null completion gives an empty list here, while Bukkit falls back to online player
        // names.
        return result == null ? List.of() : result;
    }
}
