package dev.solvatia.boost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.LiveDiscord;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoostBridgeTest {
    @TempDir Path folder;

    @Test
    void aBoostOfALinkedMemberIsRewardedOnce() throws Exception {
        // The reward is a console command whose answer names the player, so each run shows in the console.
        try (LiveDiscord live = new LiveDiscord(folder, "role-sync:\n  member-events: true\nboost-rewards:\n  enabled: true\n"
                + "  commands: [\"solvatia admin roles preview {player}\"]\n", "")) {
            live.link("Steve", "Alex");
            live.verb("member add Carl");
            live.verb("boost start Carl");
            live.verb("boost start Alex");
            live.server.until(() -> rewards(live) == 1);
            // Another update of the member, the end of the boost and a new boost: only the new boost earns again.
            live.verb("role give Alex Staff");
            live.verb("boost stop Alex");
            live.await("Alex stopped boosting");
            live.plugin.boosts().refresh();
            Thread.sleep(2000);
            assertEquals(1, rewards(live));
            live.verb("boost start Alex");
            live.server.until(() -> rewards(live) == 2);
            live.verb("member remove Alex");
            Thread.sleep(2000);
            assertEquals(2, rewards(live));
            assertEquals(0, live.plugin.boosts().pending());
            assertTrue(live.server.errors().isEmpty(), live.server.errors().toString());
        }
    }

    private static long rewards(LiveDiscord live) {
        return live.server.console().received().stream().filter(m -> m.contains("Steve")).count();
    }
}
