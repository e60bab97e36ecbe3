/*
 * Sets up towns, residents and shops with the static helpers of TownLifeTest, then checks the
 * living entity against its NpcRecord. Record and entity share one UUID, so entity() finds the
 * entity from the record id. The tests cover arrival by permit, the spawn egg, right-click actions
 * (menu, letter delivery, selling goods), damage rules and death, the name tag, the render report
 * and the hunter's pay.
 */
package de.dorrovio.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.data.Business;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.logic.Commerce;
import de.dorrovio.logic.TownLifeTest;
import de.dorrovio.registry.ModEntities;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Bürger als Wesen: Ankunft, Rechtsklick, Schaden und Tod, Namensschild, und der Lohn des Jägers. */
class BuergerTest {

    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
    }

    @AfterEach
    void stop() {
        game.close();
    }

    private BuergerEntity entity(NpcRecord n) {
        return (BuergerEntity) game.level().getEntity(n.id);
    }

    /** Neben den Bürger treten und ihn rechtsklicken. */
    private String interact(NpcRecord n) {
        BuergerEntity e = entity(n);
        // Teleports one block east of the resident and right-clicks it by name; the returned chat
        // output is the result.
        return game.run("tp " + (e.getBlockX() + 1) + " 64 " + e.getBlockZ(), "interact " + n.name);
    }

    private DamageSource playerAttack() {
        // Damage attributed to the player, so the resident's rules for player attacks apply.
        return game.level().damageSources().playerAttack(game.player());
    }

    @Test
    void zuzugsscheinBringsAResidentToTheHall() {
        TownLifeTest.town(game);
        game.run("tp 4 64 -2", "give zuzugsschein");
        String out = game.run("use");
        // Only one resident exists at this point, so the first record is the one that just
        // arrived.
        NpcRecord n = game.data().npcs.values().iterator().next();
        assertTrue(out.contains(n.name + " (" + n.wealth.display) && out.contains("ist am Rathaus angekommen"), out);
        assertTrue(n.wealth == NpcRecord.Wealth.ARM || n.wealth == NpcRecord.Wealth.MITTEL);
        // distanceToSqr is compared with 5 × 5, which means within 5 blocks of 4.5, 64, 4.5.
        assertTrue(entity(n).distanceToSqr(4.5, 64, 4.5) < 5 * 5, "am Rathaus");
        assertFalse(game.run("inv").contains("zuzugsschein"), "Schein verbraucht");
        assertEquals(NpcRecord.Wealth.REICH, TownLifeTest.arrive(game, "goldener_zuzugsschein").wealth);
        // Wer kein Bürger ist, wirbt niemanden an; der Schein bleibt.
        game.run("join Anna", "as Anna give zuzugsschein");
        assertTrue(game.run("as Anna use").contains("Du musst Bürger einer Stadt sein"));
        // One resident from the normal permit and one from the golden permit; Anna's failed
        // attempt adds none.
        assertEquals(2, game.data().npcs.size());
    }

    @Test
    void spawnEggSpawnsABuergerWithItsAttributes() {
        assertNotNull(DefaultAttributes.getSupplier(ModEntities.BUERGER.get()));
        TownLifeTest.town(game);
        game.run("give buerger_spawn_egg", "use 6 63 12", "wait 20");
        // The search box covers x 0..12, y 60..70, z 8..16 around the egg's target at 6 63 12.
        List<BuergerEntity> found = game.level().getEntitiesOfClass(BuergerEntity.class, new AABB(0, 60, 8, 12, 70, 16));
        assertEquals(1, found.size());
        BuergerEntity e = found.get(0);
        assertEquals(20.0, e.getAttributeValue(Attributes.MAX_HEALTH));
        assertEquals(0.5, e.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue());
        NpcRecord n = game.data().npcs.get(e.getUUID());
        // The spawned entity creates its own record and assigns it to the town it stands in.
        assertEquals("Spielerstadt", n.town, "registriert sich selbst");
    }

    @Test
    void rightClickOpensTheMenuDeliversALetterOrSellsGoods() {
        TownLifeTest.town(game);
        NpcRecord n = TownLifeTest.moveIn(game);
        game.run("wait 20");
        String menu = interact(n) + game.run("screen");
        assertTrue(menu.contains(n.name) && menu.contains("Zuhause") && menu.contains(n.wealth.display), menu);

        game.run("esc", "give briefpapier", "use", "type " + n.name, "type Willkommen in der Stadt!");
        int satisfaction = n.satisfaction;
        long money = game.data().balance(game.player().getUUID());
        TownLifeTest.hold(game, "dorrovio:brief ");
        assertTrue(interact(n).contains("Danke für den Brief"));
        // Delivering raises satisfaction by 2, capped at 100, and pays the player 3 Taler postage.
        assertEquals(Math.min(100, satisfaction + 2), n.satisfaction);
        assertEquals(money + 3, game.data().balance(game.player().getUUID()), "Porto für den Zusteller");

        // Als Bäcker kauft er dem Spieler Brot ab.
        TownLifeTest.shop(game, 30, 0, "baeckerei");
        Plot shop = game.data().plotAt(new BlockPos(32, 64, 2));
        // Gives the resident enough money before making it the baker of the shop plot, so it can
        // pay for the bread.
        n.money = 500;
        Commerce.openShop(game.main().server(), game.data(), game.data().town("Spielerstadt"), n, shop,
                Business.BAECKEREI, game.level().getGameTime());
        money = game.data().balance(game.player().getUUID());
        game.run("give bread 5");
        assertTrue(interact(n).contains(n.name + " kauft 5x"));
        assertTrue(game.data().balance(game.player().getUUID()) > money);
        // The bought stock is stored by item id.
        assertEquals(5, n.stock.get("minecraft:bread"));
    }

    @Test
    void playersCannotHurtItInSurvivalAndItsDeathIsAnnounced() {
        TownLifeTest.town(game);
        NpcRecord n = TownLifeTest.moveIn(game);
        BuergerEntity e = entity(n);
        // In survival mode the attack is refused and health stays at 20; in creative mode 5 damage
        // leaves 15, and 50 kills.
        assertFalse(e.hurt(playerAttack(), 5));
        assertEquals(20.0f, e.getHealth());
        game.run("gamemode creative");
        assertTrue(e.hurt(playerAttack(), 5));
        assertEquals(15.0f, e.getHealth());
        e.hurt(playerAttack(), 50);
        assertFalse(e.isAlive());
        assertTrue(game.output().contains(n.name + " ist gestorben."));
        assertNull(game.data().npcs.get(n.id), "Datensatz gelöscht");
        // On death the record is deleted and the resident's plot has no renter.
        assertNull(game.data().plots.get(n.plotId).renter, "Wohnung wieder frei");
    }

    @Test
    void nameTagShowsNameWealthAndJob() {
        TownLifeTest.town(game);
        NpcRecord n = TownLifeTest.moveIn(game);
        game.run("wait 20");
        assertEquals(n.name + " [" + n.wealth.display + "]", entity(n).getCustomName().getString());
        TownLifeTest.hirePostman(game);
        n.wealth = NpcRecord.Wealth.REICH;
        game.run("wait 20");
        // After the resident is hired and set to rich, the tag becomes "name [wealth · job]" at
        // the next refresh.
        assertEquals(n.name + " [Reich · Postbote]", entity(n).getCustomName().getString());
    }

    /** Schilder, Theke und Bürger in der Nähe, wie ihre Renderer sie zeichnen. */
    @Test
    void screenShowsWhatTheRenderersDrawNearby() {
        TownLifeTest.town(game);
        NpcRecord n = TownLifeTest.moveIn(game);
        BuergerEntity e = entity(n);
        game.run("tp " + e.getBlockX() + " 64 " + (e.getBlockZ() + 2), "give oeffnungsschild", "place 12 64 8", "give hausnummernschild",
                "place 11 64 8", "give ladentheke", "place 13 64 8", "give bread 10", "use 13 64 8", "give stone", "wait 41");
        String out = game.run("screen");
        assertTrue(out.contains("  Darstellung dorrovio:oeffnungsschild bei 12 64 8: \"GEÖFFNET\"\n"), out);
        assertTrue(out.contains("  Darstellung dorrovio:hausnummernschild bei 11 64 8: \"–\" \"kein Grundstück\"\n"), out);
        assertTrue(out.contains("  Darstellung dorrovio:ladentheke bei 13 64 8: Gegenstand 1x minecraft:bread\n"), out);
        assertTrue(out.contains("  Darstellung dorrovio:buerger \"" + e.getCustomName().getString() + "\" bei "), out);
        // The texture is chosen from the wealth level; the test expects "arm" for ARM and "mittel"
        // otherwise.
        assertTrue(out.contains(": Textur dorrovio:textures/entity/buerger_" + (n.wealth == NpcRecord.Wealth.ARM ? "arm" : "mittel") + ".png\n"), out);
    }

    @Test
    void killingAHostileMobPaysTheHunter() {
        game.run("/job beitreten jaeger", "give zombie_spawn_egg", "use 3 63 3");
        long before = game.data().balance(game.player().getUUID());
        // Killing a zombie as a hunter pays 4 Taler and adds 3 job XP.
        assertTrue(game.run("attack entity.minecraft.zombie").contains("Jäger: +4 Taler"), game.output());
        assertEquals(before + 4, game.data().balance(game.player().getUUID()));
        assertTrue(game.run("/job").contains("Jäger (Level 1, 3 XP"), game.output());
    }
}
