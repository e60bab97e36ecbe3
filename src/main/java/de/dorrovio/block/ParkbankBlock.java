package de.dorrovio.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Parkbank: Sitz, Lehne und zwei Beine. */
public class ParkbankBlock extends FacingBlock {
    //Teilformen in Pixeln (x1, y1, z1, x2, y2, z2)
    private static final double[][] SHAPE = {
            {0, 5, 4, 16, 7, 12},   //Sitz
            {0, 8, 2, 16, 15, 4},   //Rückenlehne
            {1, 0, 3, 3, 15, 11},   //Bein links
            {13, 0, 3, 15, 15, 11}  //Bein rechts
    };

    public ParkbankBlock(BlockBehaviour.Properties props) {
        // Four boxes in pixel units from 0 to 16 make up the bench shape, as defined in SHAPE.
        super(props, SHAPE);
    }
}
