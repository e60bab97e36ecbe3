package de.dorrovio;

import de.dorrovio.client.ClientSetup;
import de.dorrovio.command.ModCommands;
import de.dorrovio.event.GameEvents;
import de.dorrovio.network.ModNetwork;
import de.dorrovio.registry.ModBlockEntities;
import de.dorrovio.registry.ModBlocks;
import de.dorrovio.registry.ModEntities;
import de.dorrovio.registry.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hauptklasse von Dorrovio: meldet Register, Netzwerk, Befehle und Spielereignisse an.
 */
@Mod("dorrovio")
public final class DorroVio {

    public static final Logger LOGGER = LoggerFactory.getLogger("dorrovio");

    /** Ressourcen-Name im Namensraum "dorrovio". */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("dorrovio", path);
    }

    public DorroVio(IEventBus modBus) {
        // Registers on the mod bus: blocks before items (block items), then the rest.
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModItems.CREATIVE_TABS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        // Without the attributes the Bürger cannot spawn.
        modBus.addListener(ModEntities::registerAttributes);
        modBus.addListener(ModNetwork::register);

        // Game events go on the game bus, not the mod bus. Ticker runs from GameEvents.
        GameEvents.register(NeoForge.EVENT_BUS);
        NeoForge.EVENT_BUS.addListener(ModCommands::register);
        // The tests switch themselves off unless -Ddorrovio.selftest / -Ddorrovio.longtest is set.
        NeoForge.EVENT_BUS.addListener(SelfTest::onStarted);
        NeoForge.EVENT_BUS.addListener(SelfTest::onTick);
        NeoForge.EVENT_BUS.addListener(LongTest::onStarted);
        NeoForge.EVENT_BUS.addListener(LongTest::onTick);

        if (FMLEnvironment.dist == Dist.CLIENT) ClientSetup.init(modBus);
    }
}
