/*
 * Checks that player job wages reach the account, by driving a headless game through text
 * commands. Each test starts a fresh world in a temporary folder and creates blocks in one of two
 * ways: written straight into the level, or placed by the player. It then joins a job and compares
 * the printed pay line, the stored balance and the job XP with hand-computed figures. The asserted
 * totals show a starting balance of 200 Taler. start and stop bracket every test, so no world
 * stays open.
 */
package de.dorrovio.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lohn für Spielerberufe (logic/Jobs): Holzfäller, Bergmann, Bauer und Baumeister. Natürliche Blöcke gibt es in der
 * flachen Welt nicht, sie werden direkt gesetzt. Jeder Test nimmt eigene Stellen, weil sich Jobs die selbst gesetzten
 * Blöcke für die ganze JVM merkt.
 */
class PlayerJobPayTest {

    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        // Each world lives in its own temporary folder, so saved state never carries over from one
        // test to the next.
        game = Game.start(dir.resolve("world"));
    }

    @AfterEach
    void stop() {
        game.close();
    }

    /**
     * Writes the block state straight into the level without the player. This is how the tests
     * make blocks that the job logic pays for, unlike blocks placed through the place command.
     */
    private void set(int x, int y, int z, Block block) {
        game.level().setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
    }

    private long balance() {
        return game.data().balance(game.player().getUUID());
    }

    @Test
    void woodcutterIsPaidForLogsButNotForPlacedOnes() {
        set(40, 64, 40, Blocks.OAK_LOG);
        game.run("/job beitreten holzfaeller");
        // The directly set log pays 1 Taler, so the same line already shows 200 + 1 = 201.
        assertTrue(game.run("break 40 64 40").contains("[Leiste] Holzfäller: +1 Taler  (Kontostand 201 Taler)"));
        game.run("give oak_log", "place 41 64 40");
        assertFalse(game.run("break 41 64 40").contains("Holzfäller"));
        // This block was never set by the test, and breaking it adds nothing, so the balance stays
        // at 201.
        game.run("break 42 63 40");
        assertEquals(201, balance());
        assertEquals(1, game.data().jobXp.get(game.player().getUUID()));
    }

    @Test
    void minerIsPaidByOreValueAndLevel() {
        Block[] ores = {Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.GOLD_ORE, Blocks.DIAMOND_ORE};
        for (int i = 0; i < ores.length; i++) set(50 + i, 64, 50, ores[i]);
        game.run("/job beitreten bergmann");
        for (int i = 0; i < ores.length; i++) game.run("break " + (50 + i) + " 64 50");
        // Coal, iron, gold and diamond pay 3, 5, 8 and 25 on top of 200, which gives 241.
        assertEquals(200 + 3 + 5 + 8 + 25, balance());
        assertEquals(20, game.data().jobXp.get(game.player().getUUID()));

        // Level 2 ab 100 XP: +5 % Lohn, 25 × 1,05 = 26,25 → 26.
        game.data().jobXp.put(game.player().getUUID(), 100L);
        set(54, 64, 50, Blocks.DIAMOND_ORE);
        // Writing 100 XP directly reaches level 2 without mining for it.
        assertTrue(game.run("break 54 64 50").contains("Bergmann: +26 Taler"));

        // Stein bringt nur manchmal (1 von 4) einen Taler.
        long before = balance();
        StringBuilder out = new StringBuilder();
        // Breaks 10 × 4 = 40 blocks under the surface (x 60 to 69, y 59 down to 56) and keeps all
        // of their output.
        for (int x = 60; x < 70; x++) for (int y = 59; y > 55; y--) out.append(game.run("break " + x + " " + y + " 50"));
        long stone = balance() - before;
        // With a one-in-four chance, 40 breaks almost surely pay between 1 and 39. Either bound
        // failing would mean stone pays never or every time.
        assertTrue(stone >= 1 && stone < 40, "Stein: " + stone);
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is exactly the number of pay lines. It must match the balance gain, so each stone
        // payment is one printed Taler.
        assertEquals(stone, out.toString().split("Bergmann: \\+1 Taler", -1).length - 1);
    }

    @Test
    void farmerIsPaidForRipeCropsOnly() {
        // Die Hacke macht Ackerboden, darauf wird gesät; bis zur Reife vergeht Zeit.
        game.run("give iron_hoe", "use 60 63 60", "use 61 63 60", "give wheat_seeds 2", "place 60 64 60",
                "/job beitreten bauer", "wait 100000", "place 61 64 60");
        // The seed at 60 grew during the long wait and pays. The one at 61 was sown just before
        // breaking, so it yields no Bauer line.
        assertTrue(game.run("break 60 64 60").contains("Bauer: +1 Taler"));
        assertFalse(game.run("break 61 64 60").contains("Bauer"));
        assertEquals(201, balance());
    }

    @Test
    void builderIsPaidFromTheTreasuryInTownOnly() {
        game.run("give vermessungsstab", "use -20 63 -20", "sneak on", "use 20 63 20", "sneak off",
                "give stadturkunde", "rename Teststadt", "use", "/job beitreten baumeister", "/stadt baulohn 2",
                "give stone 10");
        assertTrue(game.run("place 0 64 10").contains("Die Stadtkasse von Teststadt ist leer: kein Baulohn."));
        game.run("/stadt kasse einzahlen 5");
        // 5 of the 200 Taler went into the treasury, so 195 + 2 = 197.
        assertTrue(game.run("place 1 64 10").contains("Baumeister: +2 Taler  (Kontostand 197 Taler)"));
        game.run("place 2 64 10", "place 3 64 10", "tp 30 64 30", "place 30 64 32");
        // Only the second of the later placements pays (197 + 2 = 199), which leaves 1 Taler in
        // the treasury, below the wage of 2. The block at 30 64 32 lies outside the town's -20..20
        // area.
        assertEquals(199, balance());
        assertEquals(1, game.data().town("Teststadt").treasury);
        assertEquals(2, game.data().jobXp.get(game.player().getUUID()));
    }
}
