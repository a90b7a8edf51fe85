package dev.solvatia.roles;

import dev.solvatia.config.RoleSettings;

import java.util.HashSet;
import java.util.Set;

/** Decides which managed Discord roles a member gains or loses, and which roles may be touched. */
public final class RolePolicy {
    private RolePolicy() {}

    /** unknown means the groups could not be read, so nothing was planned. */
    public record Plan(Set<String> add, Set<String> remove, boolean unknown) {
        public Plan { add = Set.copyOf(add); remove = Set.copyOf(remove); }
    }

    /** The message is the failure key. */
    public static final class Blocked extends Exception {
        public Blocked(String key) { super(key); }
    }

    /**
     * A linked member gets the roles whose rule groups they hold and loses every other managed or
     * previously managed role they carry. An unlinked member (or a cleanup) loses them all. An
     * unknown group result plans nothing.
     */
    public static Plan plan(RoleSettings settings, boolean linked, GroupProvider.Result groups, Set<String> memberRoles, Set<String> history) {
        Set<String> desired = new HashSet<>();
        if (linked) {
            if (!groups.known()) return new Plan(Set.of(), Set.of(), true);
            for (String group : groups.groups()) {
                String role = settings.rules().get(group);
                if (role != null) desired.add(role);
            }
        }
        Set<String> managed = new HashSet<>(history); managed.addAll(settings.managedIds());
        Set<String> remove = new HashSet<>(memberRoles); remove.retainAll(managed); remove.removeAll(desired);
        Set<String> add = new HashSet<>(desired); add.removeAll(memberRoles);
        return new Plan(add, remove, false);
    }

    /**
     * Refuses the @everyone role (its id is the guild id), roles that grant console authority
     * (configured console roles and administrator roles) and roles the bot cannot assign.
     */
    public static void validate(RoleTransport.Member member, Set<String> roleIds, Set<String> consoleRoles, String guild) throws Blocked {
        for (String id : roleIds) {
            if (id.equals(guild)) throw new Blocked("role-everyone");
            if (consoleRoles.contains(id) || member.elevated().contains(id)) throw new Blocked("role-console-authority");
            if (!member.manageable().contains(id)) throw new Blocked("role-unmanageable");
        }
    }
}
