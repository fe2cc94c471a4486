package net.neoforged.fml;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Stand-in for FML's mod loading (NeoForge cannot be fetched here): constructs a @Mod class with its
 * own mod bus and container, then posts the registration events on that bus. On the client the key
 * mappings land in the game's options (Minecraft.keyMappings), so the Minecraft stand-in must exist.
 */
public final class ModLoader {
    private ModLoader() {}

    public static IEventBus load(Class<?> modClass) throws ReflectiveOperationException {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass.getName() + " is not annotated with @Mod");
        IEventBus modBus = BusBuilder.builder().build();
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(mod.value()));
        modBus.post(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.getDist() == Dist.CLIENT) modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().keyMappings));
        return modBus;
    }
}
