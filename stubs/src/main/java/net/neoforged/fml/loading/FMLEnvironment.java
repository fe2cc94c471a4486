package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** Stand-in for FML's FMLEnvironment (NeoForge cannot be fetched here): the side the host runs as. */
public final class FMLEnvironment {
    private static volatile Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}

    public static Dist getDist() { return dist; }

    public static void setDist(Dist side) { dist = side; }
}
