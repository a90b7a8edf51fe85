package dev.solvatia.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solvatia.LiveDiscord;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.util.Tps;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlertsTest {
    static final long GB = 1L << 30;

    @Test
    void milestoneAlertStatusCardAndShutdownNoticeReachTheirChannels(@TempDir Path folder) throws Exception {
        // Ticks of 5 ms let the 30 s timers of the alerts and the status card run within seconds.
        System.setProperty("standin.tick-ms", "5");
        LiveDiscord live;
        try {
            live = new LiveDiscord(folder, "console:\n  channel-id: \"" + LiveDiscord.CONSOLE + "\"\nalerts:\n  channel-id: \""
                    + LiveDiscord.ALERTS + "\"\n  memory-percent: 0\n  player-milestones: [1]\nstatus-card:\n  enabled: true\n  channel-id: \""
                    + LiveDiscord.STATUS + "\"\n  interval-seconds: 30\n", "");
        } finally {
            System.clearProperty("standin.tick-ms");
        }
        String card;
        try (live) {
            card = live.await("bot posted in #status", "**Status** Online | **Players** 0/20 | **Version** 1.20.4 | **TPS** 20.0")
                    .replaceAll(".*\\(message (\\d+)\\).*", "$1");
            // The first alert reading (no one online) came before this edit, so Steve crosses milestone 1.
            live.await("bot edited in #status (message " + card + ")");
            live.server.join("Steve");
            live.await("bot posted in #alerts", "1 players are online (milestone 1)");
            live.await("bot edited in #status (message " + card + ")", "**Players** 1/20");
        }
        live.await("bot edited in #status (message " + card + ")", "**Status** Offline | -# ");
        live.await("bot posted in #console", "The Minecraft server is shutting down.");
    }

    @Test
    void alertsNeedSustainedBreachesUpwardMilestonesAndRespectTheCooldown() {
        FeatureSettings.Alerts settings = Settings.read(Map.of(), Map.of("alerts", Map.of("channel-id", "123456789012345678",
                "player-milestones", List.of(20, 10))), "").features().alerts();
        // Paper's getTPS gives the first value; a server without it reads -1, which is no breach.
        double tps = Tps.current(new Object() {
            public double[] getTPS() { return new double[] {12.25, 19, 20}; }
        });
        double unknown = Tps.current(new Object());
        assertEquals(-1.0, unknown);
        Alerts alerts = new Alerts(null);
        Instant t = Instant.parse("2030-01-01T00:00:00Z");

        // The first reading only primes: one breach is not sustained and 12 players already passed 10.
        assertEquals(List.of(), alerts.check(new Alerts.Reading(tps, 95 * GB, 100 * GB, 12), settings, t));
        List<Alerts.Alert> due = alerts.check(new Alerts.Reading(tps, 95 * GB, 100 * GB, 25), settings, t.plusSeconds(30));
        assertEquals(List.of(Alerts.Kind.TPS, Alerts.Kind.MEMORY, Alerts.Kind.PLAYERS), due.stream().map(Alerts.Alert::kind).toList());
        assertEquals(Map.of("tps", "12.3", "threshold", "15"), due.get(0).values());
        assertEquals("95", due.get(1).values().get("percent"));
        assertEquals(Map.of("count", "25", "milestone", "20"), due.get(2).values());
        // Still breaching, but within the 30 minute cooldown.
        assertEquals(List.of(), alerts.check(new Alerts.Reading(tps, 95 * GB, 100 * GB, 25), settings, t.plusSeconds(60)));

        // Falling below a milestone lowers it; an unknown TPS resets the breach count.
        assertEquals(List.of(), alerts.check(new Alerts.Reading(unknown, GB, 100 * GB, 5), settings, t.plusSeconds(90)));
        due = alerts.check(new Alerts.Reading(tps, GB, 100 * GB, 12), settings, t.plusSeconds(31 * 60));
        assertEquals(List.of(Alerts.Kind.PLAYERS), due.stream().map(Alerts.Alert::kind).toList());
        assertEquals("10", due.get(0).values().get("milestone"));
        due = alerts.check(new Alerts.Reading(tps, GB, 100 * GB, 12), settings, t.plusSeconds(32 * 60));
        assertEquals(List.of(Alerts.Kind.TPS), due.stream().map(Alerts.Alert::kind).toList());
    }
}
