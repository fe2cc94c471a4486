package net.neoforged.api.distmarker;

/** Stand-in for NeoForge's Dist (NeoForge cannot be fetched here): the physical side. */
public enum Dist { CLIENT, DEDICATED_SERVER }
