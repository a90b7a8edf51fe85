package dev.solvatia.api.event;

import dev.solvatia.api.SolvaTiaAPI;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired on the main thread after a Minecraft account was linked to a Discord account. */
public final class AccountLinkEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final SolvaTiaAPI.Account account;

    public AccountLinkEvent(SolvaTiaAPI.Account account) {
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
