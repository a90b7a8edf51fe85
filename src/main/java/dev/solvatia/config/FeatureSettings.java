/*
 * Builds the validated, immutable settings for tickets, alerts, whois and Discord group rules from
 * a nested map of bot values. read pulls each value through the Settings helpers, checks channel
 * ids against the console, panel and chat channels passed in, and throws the
 * IllegalArgumentException from Settings.invalid naming the first bad path. At runtime, Groups
 * maps a member's roles to groups, lists every group the rules can produce, and decides whether a
 * group may be granted, using the staff-name pattern and the admin's staff-groups list.
 */
package dev.solvatia.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public record FeatureSettings(Tickets tickets, Alerts alerts, Whois whois, Groups groups) {
  public record Tickets(
      boolean enabled,
      String channel,
      boolean privateThreads,
      String pingRole,
      int cooldown) {}

  public record Alerts(
      String channel,
      int lowTps,
      int memoryPercent,
      List<Integer> milestones,
      int cooldownMinutes,
      String pingRole) {
    /**
     * Copies the list so later changes to the caller's list cannot reach the record; List.copyOf
     * also throws on a null list or null elements.
     */
    public Alerts {
      milestones = List.copyOf(milestones);
    }

    public boolean enabled() {
      // Needs a channel plus at least one trigger, where 0 turns a threshold off; e.g. a channel
      // with lowTps 0, memoryPercent 0 and no milestones yields false.
      return !channel.isEmpty() && (lowTps > 0 || memoryPercent > 0 || !milestones.isEmpty());
    }
  }

  public record Whois(boolean enabled, Set<String> roles) {
    public Whois {
      roles = Set.copyOf(roles);
    }
  }

  public record Rule(String role, String group) {}

  public record Groups(
      boolean enabled, List<Rule> rules, Set<String> staffGroups, int recheckSeconds) {
    public Groups {
      rules = List.copyOf(rules);
      staffGroups = Set.copyOf(staffGroups);
    }

    /** Groups the member should hold for the roles they have. */
    public Set<String> desired(Set<String> memberRoles) {
      // LinkedHashSet keeps rule order and merges repeated groups, e.g. rules (A to vip) and (B to
      // vip) give a member holding A and B just {vip}.
      Set<String> groups = new LinkedHashSet<>();
      for (Rule rule : rules) {
        if (memberRoles.contains(rule.role())) groups.add(rule.group());
      }
      return groups;
    }

    /** The union of groups any rule can produce. */
    public Set<String> managed() {
      Set<String> groups = new LinkedHashSet<>();
      for (Rule rule : rules) groups.add(rule.group());
      return groups;
    }

    /**
     * Whether a group is safe to grant automatically: it doesn't name a privileged role, or it's
     * one the admin explicitly vouched for.
     */
    public boolean trusted(String group) {
      // A group passes when the STAFF pattern misses it, or when it matches but is listed in
      // staffGroups; e.g. "vip" always passes, "admin" only when listed.
      return !staffName(group) || staffGroups.contains(group);
    }
  }

  /** Group labels that conventionally carry power. */
  private static final Pattern STAFF =
      Pattern.compile(
          "^(op|ops|owner|co-?owner|root)$|admin|operator|moderator|mod$|^mod|staff|helper|developer|^dev|manager");

  /**
   * Uses find, so the unanchored alternatives match anywhere in the name: "superadmin" and
   * "modern" (through ^mod) count as staff, while op, ops, owner, co-owner, coowner and root must
   * be the whole name; matching is case-sensitive.
   */
  public static boolean staffName(String group) {
    return STAFF.matcher(group).find();
  }

  /**
   * Tickets, whois and groups start off, and alerts have no channel, so Alerts.enabled() is false
   * even though its thresholds are nonzero.
   */
  public static FeatureSettings defaults() {
    return new FeatureSettings(
        new Tickets(false, "", true, "", 60),
        new Alerts("", 15, 90, List.of(), 30, ""),
        new Whois(false, Set.of()),
        new Groups(false, List.of(), Set.of(), 300));
  }

  /**
   * Receives the console, panel and chat channel ids, the roles already managed by role sync, and
   * the guild id, all read earlier by Settings.read.
   */
  public static FeatureSettings read(
      Map<String, Object> b,
      String console,
      String panel,
      String chat,
      Set<String> syncedRoles,
      String guild) {
    String tickets = Settings.id(b, "tickets.channel-id");
    String alerts = Settings.id(b, "alerts.channel-id");

    boolean ticketsOn = Settings.bool(b, "tickets.enabled", false);
    // Enabled tickets need a channel, and the ticket channel may not be the console, panel or chat
    // channel.
    if (ticketsOn && tickets.isEmpty()) throw Settings.invalid("tickets.channel-id");
    if (!tickets.isEmpty() && (tickets.equals(console) || tickets.equals(panel) || tickets.equals(chat)))
      throw Settings.invalid("tickets.channel-id");
    if (!alerts.isEmpty() && alerts.equals(console)) throw Settings.invalid("alerts.channel-id");

    int tps = Settings.number(b, "alerts.low-tps", 15, 0, 19);
    int memory = Settings.number(b, "alerts.memory-percent", 90, 0, 99);
    // Memory must be 0 (off) or 50 to 99; e.g. 40 is rejected while 0 and 75 pass.
    if (memory > 0 && memory < 50) throw Settings.invalid("alerts.memory-percent");

    Object rawMilestones = Settings.get(b, "alerts.player-milestones", List.of());
    // At most 10 milestones are accepted.
    if (!(rawMilestones instanceof List<?> values) || values.size() > 10)
      throw Settings.invalid("alerts.player-milestones");
    // TreeSet sorts and removes duplicates, e.g. [500, 100, 100] becomes [100, 500].
    var milestones = new TreeSet<Integer>();
    for (Object value : values) {
      // Comparing doubleValue with intValue rejects fractions such as 2.5 and numbers too large
      // for an int, whose truncation differs.
      if (!(value instanceof Number n)
          || n.doubleValue() != n.intValue()
          || n.intValue() < 1
          || n.intValue() > 100_000) throw Settings.invalid("alerts.player-milestones");
      milestones.add(n.intValue());
    }

    Object rawRoles = Settings.get(b, "whois.allowed-role-ids", List.of());
    Set<String> whoisRoles = ids(rawRoles, "whois.allowed-role-ids");

    // The section is optional, but when present it must be a map.
    if (!(Settings.get(b, "discord-groups", Map.of()) instanceof Map<?, ?>))
      throw Settings.invalid("discord-groups");

    // A rule may not target a role that role sync already manages.
    Object rawRules = Settings.get(b, "discord-groups.rules", List.of());
    if (!(rawRules instanceof List<?> entries) || entries.size() > 50)
      throw Settings.invalid("discord-groups.rules");
    List<Rule> rules = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (Object entry : entries) {
      if (!(entry instanceof Map<?, ?> rule)) throw Settings.invalid("discord-groups.rules");
      // The role must be a snowflake and must not equal the guild id.
      if (!(rule.get("role-id") instanceof String role)
          || !Settings.snowflake(role)
          || role.equals(guild)) throw Settings.invalid("discord-groups.rules.role-id");
      if (syncedRoles.contains(role)) throw Settings.invalid("discord-groups.rules.role-id");
      // Group names are 1 to 36 characters of lowercase letters, digits, underscore, dot or
      // hyphen, and "default" is refused.
      if (!(rule.get("group") instanceof String group) || !group.matches("[a-z0-9_.-]{1,36}")
          || group.equals("default")) throw Settings.invalid("discord-groups.rules.group");
      // Identical role/group pairs are dropped silently, while one role mapped to two different
      // groups keeps both rules.
      if (seen.add(role + "/" + group)) rules.add(new Rule(role, group));
    }

    Object rawStaff = Settings.get(b, "discord-groups.staff-groups", List.of());
    if (!(rawStaff instanceof List<?> staffEntries) || staffEntries.size() > 50)
      throw Settings.invalid("discord-groups.staff-groups");
    Set<String> staff = new LinkedHashSet<>();
    for (Object value : staffEntries) {
      // Empty strings are skipped rather than rejected.
      if (value instanceof String empty && empty.isEmpty()) continue;
      if (!(value instanceof String group) || !group.matches("[a-z0-9_.-]{1,36}"))
        throw Settings.invalid("discord-groups.staff-groups");
      staff.add(group);
    }

    return new FeatureSettings(
        new Tickets(
            ticketsOn,
            tickets,
            Settings.bool(b, "tickets.private-threads", true),
            Settings.id(b, "tickets.ping-role-id"),
            Settings.number(b, "tickets.cooldown-seconds", 60, 0, 3_600)),
        new Alerts(
            alerts,
            tps,
            memory,
            List.copyOf(milestones),
            Settings.number(b, "alerts.cooldown-minutes", 30, 5, 1_440),
            Settings.id(b, "alerts.ping-role-id")),
        new Whois(Settings.bool(b, "whois.enabled", false), whoisRoles),
        new Groups(
            Settings.bool(b, "discord-groups.enabled", false),
            rules,
            staff,
            Settings.number(b, "discord-groups.recheck-seconds", 300, 60, 3_600)));
  }

  /**
   * Accepts up to 25 entries, skips empty strings, rejects anything that is not a snowflake
   * string, and merges duplicates, keeping first-seen order.
   */
  private static Set<String> ids(Object raw, String path) {
    if (!(raw instanceof List<?> values) || values.size() > 25) throw Settings.invalid(path);
    Set<String> ids = new LinkedHashSet<>();
    for (Object value : values) {
      if (value instanceof String empty && empty.isEmpty()) continue;
      if (!(value instanceof String id) || !Settings.snowflake(id)) throw Settings.invalid(path);
      ids.add(id);
    }
    return ids;
  }
}
