package dev.solvatia.api.event;

import dev.solvatia.api.SolvaTiaAPI;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired on the main thread after a link between a Minecraft and a Discord account was removed. */
public final class AccountUnlinkEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final SolvaTiaAPI.Account account;

    public AccountUnlinkEvent(SolvaTiaAPI.Account account) {
        this.account = account;
    }

    public SolvaTiaAPI.Account getAccount() {
        return account;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
