/*
 * Registers each custom payload of the mod with NeoForge and routes it to its handler.
 * registerPayloads runs when NeoForge fires RegisterPayloadHandlersEvent on the mod bus. It binds
 * two serverbound intent payloads to WeaponSkillManager and six clientbound visual payloads to the
 * client visual classes. Server handlers act for the sending player, while client handlers queue a
 * spawn call through the context. A payload type that is sent but not registered here is not
 * recognised by the receiving side.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import tw.solnerel.weaponarts.client.ClientFlyingSwordVisual;
import tw.solnerel.weaponarts.client.ClientFormationAuraVisual;
import tw.solnerel.weaponarts.client.ClientGoldenBellVisual;
import tw.solnerel.weaponarts.client.ClientHundredSwordVisual;
import tw.solnerel.weaponarts.client.ClientSlashImpactVisual;
import tw.solnerel.weaponarts.client.ClientSwordWaveVisual;
import tw.solnerel.weaponarts.combat.WeaponSkillManager;

/**
 * The annotation makes NeoForge subscribe the static SubscribeEvent methods to the mod event bus,
 * so no instance is needed; the private constructor prevents one.
 */
@EventBusSubscriber(modid = "weaponarts", bus = EventBusSubscriber.Bus.MOD)
public final class ModNetworking {
    private ModNetworking() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below shares the version string 6, which NeoForge compares between client
        // and server when they connect.
        PayloadRegistrar registrar = event.registrar("6");
        // Serverbound payloads only signal intent, and the server decides what happens.
        registrar.playToServer(
                AttackIntentPayload.TYPE,
                AttackIntentPayload.STREAM_CODEC,
                ModNetworking::handleAttackIntent
        );
        registrar.playToServer(
                GoldenBellIntentPayload.TYPE,
                GoldenBellIntentPayload.STREAM_CODEC,
                ModNetworking::handleGoldenBellIntent
        );
        // Each clientbound payload drives one visual effect on the receiving client.
        registrar.playToClient(
                SwordWaveVisualPayload.TYPE,
                SwordWaveVisualPayload.STREAM_CODEC,
                ModNetworking::handleSwordWaveVisual
        );
        registrar.playToClient(
                FlyingSwordVisualPayload.TYPE,
                FlyingSwordVisualPayload.STREAM_CODEC,
                ModNetworking::handleFlyingSwordVisual
        );
        registrar.playToClient(
                FormationAuraPayload.TYPE,
                FormationAuraPayload.STREAM_CODEC,
                ModNetworking::handleFormationAura
        );
        registrar.playToClient(
                GoldenBellVisualPayload.TYPE,
                GoldenBellVisualPayload.STREAM_CODEC,
                ModNetworking::handleGoldenBellVisual
        );
        registrar.playToClient(
                HundredSwordVisualPayload.TYPE,
                HundredSwordVisualPayload.STREAM_CODEC,
                ModNetworking::handleHundredSwordVisual
        );
        registrar.playToClient(
                SlashImpactVisualPayload.TYPE,
                SlashImpactVisualPayload.STREAM_CODEC,
                ModNetworking::handleSlashImpactVisual
        );
    }

    /**
     * The payload has no fields. The player comes from the context, which for serverbound traffic
     * is the sender; that is why the cast to ServerPlayer is used.
     */
    private static void handleAttackIntent(AttackIntentPayload payload, IPayloadContext context) {
        WeaponSkillManager.tryTriggerFromAttack((ServerPlayer) context.player());
    }

    private static void handleGoldenBellIntent(GoldenBellIntentPayload payload, IPayloadContext context) {
        WeaponSkillManager.tryActivateGoldenBell((ServerPlayer) context.player());
    }

    /**
     * enqueueWork hands the spawn to the main client thread instead of running it inline in the
     * handler.
     */
    private static void handleSwordWaveVisual(SwordWaveVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientSwordWaveVisual.spawn(payload));
    }

    private static void handleFlyingSwordVisual(FlyingSwordVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFlyingSwordVisual.spawn(payload));
    }

    private static void handleFormationAura(FormationAuraPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFormationAuraVisual.spawn(payload));
    }

    private static void handleGoldenBellVisual(GoldenBellVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientGoldenBellVisual.spawn(payload));
    }

    private static void handleHundredSwordVisual(HundredSwordVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientHundredSwordVisual.spawn(payload));
    }

    private static void handleSlashImpactVisual(SlashImpactVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientSlashImpactVisual.spawn(payload));
    }
}
