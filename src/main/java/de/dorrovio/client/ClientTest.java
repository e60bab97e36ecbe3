/*
 * Runs a scripted screenshot tour of the singleplayer world, advanced once per client tick by
 * onTick. The static step selects the current stage, and tick counts client ticks since the last
 * stage change. Each stage waits for its own threshold, grabs a screenshot of what the previous
 * stage set up, queues the next server-side action through onServer and then calls next. The
 * tokens read from dorrovio_showcase.txt in stage 0 stay in info for later stages, and any
 * client-side exception jumps to the final stage, which logs and stops the client.
 */
package de.dorrovio.client;

import de.dorrovio.DorroVio;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.StadtData;
import de.dorrovio.logic.Mail;
import de.dorrovio.menu.MenuManager;
import de.dorrovio.menu.Menus;
import de.dorrovio.network.MenuActionPayload;
import de.dorrovio.network.MenuPayload;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Automatischer Screenshot-Durchlauf. Nur mit -Dstadtleben.clienttest=true.
 * Position, Stadtname und IDs stammen aus dorrovio_showcase.txt im Weltordner.
 */
public final class ClientTest {

    private ClientTest() {
    }

    /**
     * True only when the JVM system property dorrovio.clienttest is set to "true", ignoring case;
     * any other value, or no property, gives false.
     */
    public static boolean enabled() {
        return Boolean.getBoolean("dorrovio.clienttest");
    }

    /**
     * Client ticks counted since the last call to next or since an error reset; each stage
     * compares it with its own wait.
     */
    private static int tick;
    /**
     * Current stage of the tour: 0 to 15 run the script, and 99 matches only the empty default
     * branch.
     */
    private static int step;
    /**
     * Space-separated tokens from the showcase file: 0 to 2 are x, y and z, 3 and 4 are yaw and
     * pitch, 5 is the town name used for lookups, 6 is the property id, and 10 to 12 are an
     * optional street position read only when at least 13 tokens exist.
     */
    private static String[] info;

    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer srv = mc.getSingleplayerServer();
        // Returns before counting, so waits only advance while a player, a level and an integrated
        // server all exist.
        if (mc.player == null || mc.level == null || srv == null) {
            return;
        }
        tick++;
        try {
            switch (step) {
                case 0 -> {
                    if (tick < 80) {
                        return;
                    }
                    Path file = srv.getWorldPath(LevelResource.ROOT).resolve("dorrovio_showcase.txt");
                    // Splits on single spaces, so tokens must be separated by exactly one space; a
                    // missing or unparsable coordinate throws here and ends the tour through the
                    // catch.
                    info = Files.readString(file).trim().split(" ");
                    double x = Double.parseDouble(info[0]);
                    double y = Double.parseDouble(info[1]);
                    double z = Double.parseDouble(info[2]);
                    float yaw = Float.parseFloat(info[3]);
                    float pitch = Float.parseFloat(info[4]);
                    // On the server thread this moves the player and sets the day time, and if the
                    // named town exists it makes the player its mayor and a citizen; the player's
                    // name goes into data.names either way.
                    onServer(srv, mc, sp -> {
                        sp.teleportTo(srv.overworld(), x, y, z, yaw, pitch);
                        srv.overworld().setDayTime(6000);
                        var data = StadtData.get(srv);
                        var t = data.town(info[5]);
                        if (t != null) {
                            t.mayor = sp.getUUID();
                            t.citizens.add(sp.getUUID());
                        }
                        data.names.put(sp.getUUID(), sp.getGameProfile().getName());
                    });
                    next();
                }
                case 1 -> {
                    if (tick < 160) {
                        return;
                    }
                    // This shot shows the view after the stage 0 teleport; each later shot
                    // likewise captures the menu or position set up one stage earlier.
                    shot(mc, "01_schaufenster");
                    onServer(srv, mc, sp -> {
                        var data = StadtData.get(srv);
                        MenuManager.open(sp, () -> Menus.rathaus(sp, data, data.town(info[5]),
                                Menus.RathausTab.OVERVIEW));
                    });
                    next();
                }
                case 2 -> {
                    if (tick < 30) {
                        return;
                    }
                    shot(mc, "02_rathaus");
                    onServer(srv, mc, sp -> {
                        var data = StadtData.get(srv);
                        MenuManager.open(sp, () -> Menus.rathaus(sp, data, data.town(info[5]),
                                Menus.RathausTab.ADMIN));
                    });
                    next();
                }
                case 3 -> {
                    if (tick < 30) {
                        return;
                    }
                    shot(mc, "03_verwaltung");
                    // The property id is parsed on the client thread, so a bad token throws here
                    // and is caught, while the menu itself opens later on the server.
                    onServer(srv, mc, sp -> Menus.openProperty(sp, Integer.parseInt(info[6])));
                    next();
                }
                case 4 -> {
                    if (tick < 30) {
                        return;
                    }
                    shot(mc, "04_immobilie");
                    onServer(srv, mc, sp -> {
                        var data = StadtData.get(srv);
                        // Opens the menu of the first adult resident in the iteration order of
                        // data.npcs; if there is none, no menu opens and the next shot shows
                        // whatever is on screen.
                        for (NpcRecord n : data.npcs.values()) {
                            if (n.isAdultResident()) {
                                Menus.openNpc(sp, n.id);
                                break;
                            }
                        }
                    });
                    next();
                }
                case 5 -> {
                    if (tick < 30) {
                        return;
                    }
                    shot(mc, "05_einwohner");
                    // Closes the client screen, then on the server hands the player the
                    // VERMESSUNGSSTAB item and moves them 6 blocks up and 6 blocks along +z,
                    // facing yaw 180 and pitch 35.
                    mc.setScreen(null);
                    onServer(srv, mc, sp -> {
                        MenuManager.forget(sp.getUUID());
                        sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                                new net.minecraft.world.item.ItemStack(de.dorrovio.registry.ModItems.VERMESSUNGSSTAB.get()));
                        sp.teleportTo(srv.overworld(), sp.getX(), sp.getY() + 6, sp.getZ() + 6, 180, 35);
                    });
                    next();
                }
                case 6 -> {
                    if (tick < 80) {
                        return;
                    }
                    shot(mc, "06_grenzen");
                    // Without a street position in the file, the player stays put with the item
                    // still in hand, but the stage still advances.
                    if (info.length >= 13) {
                        double sx = Double.parseDouble(info[10]) + 0.5;
                        double sy = Double.parseDouble(info[11]);
                        double sz = Double.parseDouble(info[12]) + 0.5;
                        onServer(srv, mc, sp -> {
                            sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                                    net.minecraft.world.item.ItemStack.EMPTY);
                            sp.teleportTo(srv.overworld(), sx, sy, sz, -90, 12);
                            srv.overworld().setDayTime(13500);
                        });
                    }
                    next();
                }
                case 7 -> {
                    if (tick < 100) {
                        return;
                    }
                    shot(mc, "07_strasse");
                    onServer(srv, mc, sp -> Menus.openGuide(sp, 4));
                    next();
                }
                case 8 -> {
                    if (tick < 30) {
                        return;
                    }
                    shot(mc, "08_handbuch");
                    onServer(srv, mc, sp -> {
                        var data = StadtData.get(srv);
                        // Picks the first street that has a site; if there is none, the player is
                        // neither moved nor shown a menu.
                        data.streets.values().stream().filter(s -> s.site != null).findFirst().ifPresent(s -> {
                            sp.teleportTo(srv.overworld(), s.site.getX() + 0.5, s.site.getY(),
                                    s.site.getZ() + 2.5, 180, 30);
                            Menus.openRoadSite(sp, s.site);
                        });
                    });
                    next();
                }
                case 9 -> {
                    if (tick < 40) {
                        return;
                    }
                    shot(mc, "09_baustelle");
                    // Knopf "Material einlegen" im offenen Baustellenmenü auslösen.
                    if (mc.screen instanceof StadtMenuScreen s) {
                        for (MenuPayload.Row r : s.payload().rows()) {
                            for (MenuPayload.Button b : r.buttons()) {
                                if (b.label().equals("Material einlegen")) {
                                    PacketDistributor.sendToServer(new MenuActionPayload(s.menuId(), b.action(), ""));
                                }
                            }
                        }
                    }
                    next();
                }
                case 10 -> {
                    if (tick < 40) {
                        return;
                    }
                    shot(mc, "09b_material");
                    // Logs the simple class name of the screen left open after the button press,
                    // or "nichts" if there is none.
                    DorroVio.LOGGER.info("[CLIENTTEST] Nach Material einlegen offen: {}",
                            mc.screen == null ? "nichts" : mc.screen.getClass().getSimpleName());
                    mc.setScreen(null);
                    onServer(srv, mc, sp -> {
                        var data = StadtData.get(srv);
                        // Turns the first POSTBOTE job site into an open vacancy employed by the
                        // player, not by an NPC and not town-owned, before opening its workplace
                        // menu.
                        data.jobSites.values().stream()
                                .filter(s -> s.type == de.dorrovio.data.JobSite.WorkType.POSTBOTE)
                                .findFirst().ifPresent(s -> {
                                    s.worker = null;
                                    s.open = true;
                                    s.employer = sp.getUUID();
                                    s.employerIsNpc = false;
                                    s.townOwned = false;
                                    Menus.openWorkplace(sp, s.pos, s);
                                });
                    });
                    next();
                }
                case 11 -> {
                    if (tick < 40) {
                        return;
                    }
                    shot(mc, "10_arbeitsplatz");
                    onServer(srv, mc, sp -> {
                        var data = StadtData.get(srv);
                        var t = data.town(info[5]);
                        var site = data.jobSites.values().stream()
                                .filter(s -> s.type == de.dorrovio.data.JobSite.WorkType.POSTBOTE)
                                .findFirst().orElse(null);
                        var npc = data.npcs.values().stream().filter(NpcRecord::isAdultResident).findFirst().orElse(null);
                        // If the town, a POSTBOTE site or an adult resident is missing, nothing is
                        // added or opened, yet the stage still advances.
                        if (t == null || site == null || npc == null) {
                            return;
                        }
                        // Adds an application from that resident for the site's wage and a
                        // personal letter from the same resident to the town mail, both stamped
                        // with the current game time.
                        var app = Letter.application(npc, sp.getUUID(), sp.getGameProfile().getName(),
                                de.dorrovio.logic.JobMarket.siteKey(site.pos),
                                "Postbote", site.wage, srv.overworld().getGameTime());
                        t.mail.add(app);
                        t.mail.add(Letter.personal(
                                npc.id, npc.name, sp.getUUID(), sp.getGameProfile().getName(),
                                "Danke für die schöne Straße vor meiner Tür!", Mail.PERSONAL_PORTO,
                                srv.overworld().getGameTime()));
                        Menus.openInbox(sp, sp.blockPosition(), t.name);
                        // Bewerbung in die Hand für den nächsten Schritt
                        sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                                de.dorrovio.item.BewerbungItem.create(data, app));
                    });
                    next();
                }
                case 12 -> {
                    if (tick < 40) {
                        return;
                    }
                    shot(mc, "11_posteingang");
                    // Opens the application item placed in the main hand by the previous stage, so
                    // it relies on that item still being held.
                    onServer(srv, mc, sp -> Menus.openApplicationItem(sp,
                            net.minecraft.world.InteractionHand.MAIN_HAND));
                    next();
                }
                case 13 -> {
                    if (tick < 40) {
                        return;
                    }
                    shot(mc, "12_bewerbung");
                    onServer(srv, mc, sp -> {
                        var data = StadtData.get(srv);
                        var t = data.town(info[5]);
                        if (t == null) {
                            return;
                        }
                        // Gewerbeschein zurücksetzen, Geld gutschreiben und neu beantragen
                        data.plotsOf(t).stream()
                                .filter(pl -> pl.business != null && pl.businessOwner != null)
                                .findFirst().ifPresent(pl -> {
                                    pl.licenseHolder = null;
                                    data.deposit(pl.businessOwner, 100L);
                                    de.dorrovio.logic.BusinessOffice.apply(srv, data, t, pl, pl.businessOwner,
                                            false, data.name(pl.businessOwner), srv.overworld().getGameTime());
                                });
                        Menus.openOffice(sp, null, t.name);
                    });
                    next();
                }
                case 14 -> {
                    if (tick < 40) {
                        return;
                    }
                    shot(mc, "13_gewerbeamt");
                    mc.setScreen(null);
                    next();
                }
                case 15 -> {
                    if (tick < 20) {
                        return;
                    }
                    DorroVio.LOGGER.info("[CLIENTTEST] fertig");
                    // Step 99 falls to the empty default branch, so ticks that arrive before the
                    // client has stopped do nothing.
                    step = 99;
                    mc.stop();
                }
                default -> {
                }
            }
        } catch (Exception e) {
            // Only exceptions thrown on the client thread land here; failures inside onServer
            // actions happen later on the server thread and are not caught by this block.
            DorroVio.LOGGER.error("[CLIENTTEST] Fehler in Schritt " + step, e);
            // Jumping to stage 15 with tick 0 logs "fertig" and stops the client 20 ticks later.
            step = 15;
            tick = 0;
        }
    }

    private static void next() {
        // Resetting tick makes each stage's threshold count from the moment the previous stage
        // finished.
        step++;
        tick = 0;
    }

    private static void onServer(IntegratedServer srv, Minecraft mc,
                                 java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> action) {
        // The UUID is read on the client thread and the action is queued with srv.execute; the
        // server looks up its own player object by that UUID and silently skips the action if that
        // player is not online.
        java.util.UUID id = mc.player.getUUID();
        srv.execute(() -> {
            ServerPlayer sp = srv.getPlayerList().getPlayer(id);
            if (sp != null) {
                action.accept(sp);
            }
        });
    }

    /**
     * Writes dorrovio_<name>.png into the screenshots folder of the game directory; the result
     * message is only logged.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, "dorrovio_" + name + ".png", mc.getMainRenderTarget(),
                msg -> DorroVio.LOGGER.info("[CLIENTTEST] Screenshot {}: {}", name, msg.getString()));
    }
}
