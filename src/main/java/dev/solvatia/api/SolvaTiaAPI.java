package dev.solvatia.api;

import dev.solvatia.storage.Store;

import java.time.Instant;
import java.util.UUID;

/** Public view of linked accounts for other plug-ins. */
public final class SolvaTiaAPI {
    private SolvaTiaAPI() {}

    /** A linked pair: the Minecraft account and its Discord account (discordName may be empty). */
    public record Account(UUID uuid, String name, String discordId, String discordName, Instant linkedAt) {}

    public static Account account(Store.Link link) {
        return new Account(link.uuid(), link.name(), link.discord(), link.discordName(), link.linkedAt());
    }
}
