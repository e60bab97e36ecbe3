/*
 * Wires up the client side. init registers renderers, the HUD layer and a key mapping on the mod
 * bus, adds tick and logout listeners on the game bus, and installs onMenu as ClientState's menu
 * callback. onMenu opens, updates or closes StadtMenuScreen from server payloads, and the key
 * sends a request for the property menu. On logout, the HUD and border state that HudOverlay and
 * BorderRenderer read is cleared.
 */
package de.dorrovio.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.dorrovio.DorroVio;
import de.dorrovio.network.ClientState;
import de.dorrovio.network.HudPayload;
import de.dorrovio.network.MenuPayload;
import de.dorrovio.network.OpenMenuPayload;
import de.dorrovio.registry.ModBlockEntities;
import de.dorrovio.registry.ModEntities;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class ClientSetup {

    private ClientSetup() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(ClientSetup::registerRenderers);
        modBus.addListener(ClientSetup::registerGuiLayers);
        modBus.addListener(ClientSetup::registerKeys);
        NeoForge.EVENT_BUS.addListener(ClientSetup::onKeys);
        NeoForge.EVENT_BUS.addListener(BorderRenderer::onClientTick);
        NeoForge.EVENT_BUS.addListener(ClientSetup::onLogout);
        // Menu payloads reach onMenu through this field in ClientState rather than through an
        // event listener.
        ClientState.menuListener = ClientSetup::onMenu;
        // The test tick handler is registered only when ClientTest reports it is enabled.
        if (ClientTest.enabled()) {
            NeoForge.EVENT_BUS.addListener(ClientTest::onTick);
        }
    }

    private static void onMenu(MenuPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (payload.close()) {
            // A close payload shuts the screen only if the open menu's id is not newer than the
            // payload's; with screen id 7 and a close for 6, the screen stays open.
            if (mc.screen instanceof StadtMenuScreen s && s.menuId() <= payload.menuId()) {
                mc.setScreen(null);
            }
            return;
        }
        // An open menu screen is updated in place instead of being replaced, so the screen isn't
        // recreated for each payload.
        if (mc.screen instanceof StadtMenuScreen s) {
            s.update(payload);
        } else {
            mc.setScreen(new StadtMenuScreen(payload));
        }
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.BUERGER.get(), BuergerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.LADENTHEKE.get(), LadenthekeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.IMMOBILIENSCHILD.get(), ImmobilienschildRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TEXTSCHILD.get(), TextschildRenderer::new);
    }

    private static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(DorroVio.id("stadt_hud"), HudOverlay::render);
    }

    public static final KeyMapping KEY_PROPERTIES = new KeyMapping(
            "key.dorrovio.immobilien", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_I, "key.categories.dorrovio");

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(KEY_PROPERTIES);
    }

    /**
     * The loop drains every press queued since the last tick, sending one request per press;
     * presses while a screen is open or with no player are consumed and dropped.
     */
    private static void onKeys(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        while (KEY_PROPERTIES.consumeClick()) {
            if (mc.player != null && mc.screen == null) {
                PacketDistributor.sendToServer(
                        new OpenMenuPayload(OpenMenuPayload.IMMOBILIEN));
            }
        }
    }

    /**
     * Beim Abmelden HUD und Rahmen zuruecksetzen.
     */
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // An empty border list makes BorderRenderer return at its isEmpty check until the server
        // sends new borders.
        ClientState.hud = HudPayload.EMPTY;
        ClientState.borders = List.of();
    }
}
