package net.neoforged.fml;

/** Stand-in for FML's ModContainer (NeoForge cannot be fetched here): one loaded mod. */
public final class ModContainer {
    private final String modId;

    public ModContainer(String modId) { this.modId = modId; }
}
