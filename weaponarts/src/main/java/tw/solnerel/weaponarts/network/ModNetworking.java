/*
 * Registers each custom payload of the mod when NeoForge fires the payload registration event on
 * the mod bus, binding each type id to its stream codec and a handler. Four intent payloads travel
 * from client to server and hand the sending player to a WeaponSkillManager call. Seven visual
 * payloads travel from server to client and queue a call into a client visual class. The intent
 * handlers never read their payload, so only the arrival of the packet and its sender matter.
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
import tw.solnerel.weaponarts.client.ClientGetsugaVisual;
import tw.solnerel.weaponarts.client.ClientGoldenBellVisual;
import tw.solnerel.weaponarts.client.ClientHundredSwordVisual;
import tw.solnerel.weaponarts.client.ClientSlashImpactVisual;
import tw.solnerel.weaponarts.client.ClientSwordWaveVisual;
import tw.solnerel.weaponarts.combat.WeaponSkillManager;

@EventBusSubscriber(modid = "weaponarts", bus = EventBusSubscriber.Bus.MOD)
public final class ModNetworking {
    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string passed here versions every payload registered through this registrar, and a
        // client and server must agree on it for these channels to connect.
        PayloadRegistrar registrar = event.registrar("9");

        // Intent payloads are registered with playToServer, so they are decoded and handled only
        // on the server side of a connection.
        registrar.playToServer(AttackIntentPayload.TYPE, AttackIntentPayload.STREAM_CODEC, ModNetworking::handleAttackIntent);
        registrar.playToServer(GoldenBellIntentPayload.TYPE, GoldenBellIntentPayload.STREAM_CODEC, ModNetworking::handleGoldenBellIntent);
        registrar.playToServer(CycleTechniqueIntentPayload.TYPE, CycleTechniqueIntentPayload.STREAM_CODEC, ModNetworking::handleCycleTechniqueIntent);
        registrar.playToServer(GetsugaIntentPayload.TYPE, GetsugaIntentPayload.STREAM_CODEC, ModNetworking::handleGetsugaIntent);

        // Visual payloads are registered with playToClient, so the server sends them and the
        // client decodes them with the listed codec.
        registrar.playToClient(SwordWaveVisualPayload.TYPE, SwordWaveVisualPayload.STREAM_CODEC, ModNetworking::handleSwordWaveVisual);
        registrar.playToClient(FlyingSwordVisualPayload.TYPE, FlyingSwordVisualPayload.STREAM_CODEC, ModNetworking::handleFlyingSwordVisual);
        registrar.playToClient(FormationAuraPayload.TYPE, FormationAuraPayload.STREAM_CODEC, ModNetworking::handleFormationAura);
        registrar.playToClient(GoldenBellVisualPayload.TYPE, GoldenBellVisualPayload.STREAM_CODEC, ModNetworking::handleGoldenBellVisual);
        registrar.playToClient(HundredSwordVisualPayload.TYPE, HundredSwordVisualPayload.STREAM_CODEC, ModNetworking::handleHundredSwordVisual);
        registrar.playToClient(SlashImpactVisualPayload.TYPE, SlashImpactVisualPayload.STREAM_CODEC, ModNetworking::handleSlashImpactVisual);
        registrar.playToClient(GetsugaVisualPayload.TYPE, GetsugaVisualPayload.STREAM_CODEC, ModNetworking::handleGetsugaVisual);
    }

    private ModNetworking() {
    }

    private static void handleAttackIntent(AttackIntentPayload payload, IPayloadContext context) {
        // The cast holds because this handler is bound through playToServer, where the context
        // player is the sending ServerPlayer; nothing from the payload is used.
        ServerPlayer player = (ServerPlayer) context.player();
        WeaponSkillManager.tryTriggerFromAttack(player);
    }

    private static void handleGoldenBellIntent(GoldenBellIntentPayload payload, IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        WeaponSkillManager.tryActivateGoldenBell(player);
    }

    private static void handleCycleTechniqueIntent(CycleTechniqueIntentPayload payload, IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        WeaponSkillManager.cycleTechnique(player);
    }

    private static void handleGetsugaIntent(GetsugaIntentPayload payload, IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        WeaponSkillManager.tryActivateGetsuga(player);
    }

    private static void handleSwordWaveVisual(SwordWaveVisualPayload payload, IPayloadContext context) {
        // enqueueWork schedules the spawn on the client's main thread, where world and rendering
        // state live; the lambda captures the payload record and uses it after this method
        // returns.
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

    private static void handleGetsugaVisual(GetsugaVisualPayload payload, IPayloadContext context) {
        // Unlike the other visual handlers, this one calls update rather than spawn.
        context.enqueueWork(() -> ClientGetsugaVisual.update(payload));
    }
}
