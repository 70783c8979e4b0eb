/*
 * Connects NeoForge game events to the mod's combat code. Each server tick after processing
 * advances the skill manager, and incoming damage is passed to it first. Anvil updates go to rune
 * handling, and manager state is cleared when the server stops.
 */
package tw.solnerel.weaponarts.combat;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import tw.solnerel.weaponarts.compat.AnvilCompat;

@EventBusSubscriber(modid = "weaponarts")
public final class CombatEvents {
    private CombatEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        WeaponSkillManager.tick();
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The manager sees the event first. A hit raised inside SkillDamage's own hurt call then
        // has its invulnerability window set to 4 ticks, so successive skill hits can land close
        // together.
        WeaponSkillManager.handleIncomingDamage(event);
        if (SkillDamage.isWeaponArtsDamageActive()) {
            event.setInvulnerabilityTicks(4);
        }
    }

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        AnvilCompat.handle(event);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing here stops skill state from one server session carrying into the next world
        // loaded by the same process.
        WeaponSkillManager.clear();
    }
}
