package dev.solvatia.roles;

import dev.solvatia.config.Settings;

import java.util.Set;
import java.util.function.BooleanSupplier;

/** Discord side of role synchronization. */
public interface RoleTransport {
    boolean available();

    /** Id of the guild the transport is connected to, or "" when none. */
    String guild();

    /** Changes whenever the connection is replaced, so work captured under an old one is stale. */
    long session();

    /** Throws RolePolicy.Blocked when a managed role is missing or may not be assigned. */
    void validate(Settings settings) throws Exception;

    /** Reads the member as Discord holds it now; a member who left is not present. */
    Member inspect(String guild, String discord) throws Exception;

    /** Adds or removes one role; the request is dropped once current turns false. */
    void change(String guild, String discord, String roleId, boolean add, BooleanSupplier current) throws Exception;

    /**
     * roles are the member's role ids. manageable are the guild roles the bot may assign, and
     * elevated the guild roles that carry administrator permission.
     */
    record Member(boolean present, boolean bot, Set<String> roles, Set<String> manageable, Set<String> elevated) {
        public Member {
            roles = Set.copyOf(roles); manageable = Set.copyOf(manageable); elevated = Set.copyOf(elevated);
        }

        public static Member absent() { return new Member(false, false, Set.of(), Set.of(), Set.of()); }
    }
}
