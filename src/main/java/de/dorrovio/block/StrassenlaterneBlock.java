package de.dorrovio.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Straßenlaterne: ein Block hoch, leuchtet (Lichtstärke kommt aus den Eigenschaften in
 * ModBlocks). Zählt im Gutachten als Deko; ab Ausbaustufe 4 ersetzt die Baustelle sie durch
 * eine Prachtlaterne.
 */
public class StrassenlaterneBlock extends Block {
    public StrassenlaterneBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
