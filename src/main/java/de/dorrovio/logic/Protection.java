/*
 * Permission rules for building, using and managing plots, and managing job sites. Building falls
 * back to plot use, which ranks a human renter, then a human owner, then the mayor. Admins are
 * creative players with permission level 2.
 */
package de.dorrovio.logic;

import de.dorrovio.data.JobSite;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class Protection {

    private Protection() {}

    public static boolean isAdmin(Player p) {
        return p.isCreative() && p.hasPermissions(2);
    }

    public static boolean canBuild(Player p, StadtData data, BlockPos pos) {
        // Admins, other dimensions and land outside any town are unrestricted.
        if (p.level().dimension() != Level.OVERWORLD || isAdmin(p)) return true;
        Town town = data.townAt(pos);
        if (town == null) return true;
        Plot plot = data.plotAt(pos);
        if (plot == null) {
            // Unplotted town land is open to citizens and the mayor.
            return town.isCitizen(p.getUUID()) || town.isMayor(p.getUUID());
        }
        return canUsePlot(p, town, plot);
    }

    public static boolean canUsePlot(Player p, Town town, Plot plot) {
        // A human renter excludes everyone else, including the owner; NPC renters and owners are
        // skipped down to the mayor.
        if (plot.renter != null && !plot.renterIsNpc) return plot.renter.equals(p.getUUID());
        if (plot.owner != null && !plot.ownerIsNpc) return plot.owner.equals(p.getUUID());
        return town.isMayor(p.getUUID());
    }

    public static @Nullable Town townLand(StadtData data, Player p, BlockPos pos) {
        Town town = data.townAt(pos);
        if (town == null || !town.isMayor(p.getUUID())) return null;
        Plot plot = data.plotAt(pos);
        // Returns the town only to its mayor, and only for unplotted land or a plot with no owner
        // and no renter.
        return plot == null ? town : (plot.owner == null && plot.renter == null ? town : null);
    }

    public static boolean canManageSite(Player p, StadtData data, JobSite site) {
        // Sites with an NPC employer cannot be managed by any player.
        if (site.employerIsNpc) return false;
        if (site.townOwned) {
            Town t = data.town(site.town);
            return t != null && t.isMayor(p.getUUID());
        }
        return p.getUUID().equals(site.employer);
    }

    public static boolean canManagePlot(Player p, Town town, Plot plot) {
        // NPC-owned plots are unmanageable even for the mayor; a plot without an owner belongs to
        // the town and is managed by the mayor, regardless of any renter.
        if (plot.ownerIsNpc) return false;
        if (plot.owner == null) return town.isMayor(p.getUUID());
        return plot.owner.equals(p.getUUID());
    }
}
