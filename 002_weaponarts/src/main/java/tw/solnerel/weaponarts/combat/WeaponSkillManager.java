/*
 * Runs server-side weapon skills. An attack, a golden bell activation or a hundred sword tome
 * activation first checks a per-player, per-skill cooldown counted in game ticks. It then queues
 * effect records (sword waves, flying swords, shockwaves, hundred swords and their finisher) into
 * static lists and sends visual payloads to nearby clients. tick() must be called once per server
 * tick: it expires golden bells and advances every queued record, dropping those whose
 * tickAndShouldRemove returns true, so every delay and lifetime is counted in those calls. All
 * skill damage goes through SkillDamage.hurt, while handleIncomingDamage reduces and reflects
 * damage taken by a player with an active bell; all of this state is static and clear() empties
 * it.
 */
package tw.solnerel.weaponarts.combat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import tw.solnerel.weaponarts.compat.WeaponArchetype;
import tw.solnerel.weaponarts.enchantment.ModEnchantments;
import tw.solnerel.weaponarts.network.FlyingSwordVisualPayload;
import tw.solnerel.weaponarts.network.FormationAuraPayload;
import tw.solnerel.weaponarts.network.GoldenBellVisualPayload;
import tw.solnerel.weaponarts.network.HundredSwordVisualPayload;
import tw.solnerel.weaponarts.network.SlashImpactVisualPayload;
import tw.solnerel.weaponarts.network.SwordWaveVisualPayload;

public final class WeaponSkillManager {
    /**
     * Cooldowns are in game ticks, compared against differences of ServerLevel.getGameTime() in
     * cooldownReady; at the usual 20 ticks per second, 10 ticks is half a second.
     */
    private static final int VERTICAL_WAVE_COOLDOWN = 10;
    private static final int DIAGONAL_WAVE_COOLDOWN = 10;
    private static final int CROSS_SLASH_COOLDOWN = 14;
    private static final int TWIN_SLASH_COOLDOWN = 12;
    private static final int MOON_SLASH_COOLDOWN = 18;
    private static final int RIFT_SLASH_COOLDOWN = 28;
    private static final int FLYING_SWORD_COOLDOWN = 80;
    private static final int SHOCKWAVE_COOLDOWN = 20;
    /**
     * Both tables are indexed by the clamped skill level 1 to 3. Slot 0 is never read, because
     * tryActivateGoldenBell returns before indexing when the level is 0 or less. Level 1 lasts 60
     * ticks with a 240-tick cooldown; level 3 lasts 100 ticks with 160.
     */
    private static final int GOLDEN_BELL_DURATION[] = {0, 60, 80, 100};
    private static final int GOLDEN_BELL_COOLDOWN[] = {0, 240, 200, 160};
    /**
     * Shared by every formation style of the hundred sword tome and measured from the last
     * accepted activation.
     */
    private static final int HUNDRED_SWORD_TOME_COOLDOWN = 500;

    /**
     * Live effect records, each holding its owning ServerPlayer and its own counters. tick() calls
     * tickAndShouldRemove on each record once per tick and drops it when that returns true, so a
     * record added here does nothing itself until the next tick() call.
     */
    private static final List<SwordWave> SWORD_WAVES = new ArrayList<>();
    private static final List<FlyingSword> FLYING_SWORDS = new ArrayList<>();
    private static final List<Shockwave> SHOCKWAVES = new ArrayList<>();
    private static final List<HundredSword> HUNDRED_SWORDS = new ArrayList<>();
    private static final List<HundredSwordFinisher> HUNDRED_SWORD_FINISHERS = new ArrayList<>();
    /**
     * Active bell per player UUID. A new activation replaces the previous entry. An entry stays
     * until tickGoldenBells finds it expired or its player gone, so readers must also compare
     * endTick with the current game time.
     */
    private static final Map<UUID, GoldenBellState> ACTIVE_GOLDEN_BELLS = new HashMap<>();

    /**
     * Game tick of each player's last accepted use of each skill, read by cooldownReady.
     * LAST_DIAGONAL serves the sword wave enchantment (wave style 0). Entries are only removed by
     * clear(), so one entry remains for every player who ever used the skill.
     */
    private static final Map<UUID, Long> LAST_DIAGONAL = new HashMap<>();
    private static final Map<UUID, Long> LAST_VERTICAL = new HashMap<>();
    private static final Map<UUID, Long> LAST_CROSS = new HashMap<>();
    private static final Map<UUID, Long> LAST_TWIN = new HashMap<>();
    private static final Map<UUID, Long> LAST_MOON = new HashMap<>();
    private static final Map<UUID, Long> LAST_RIFT = new HashMap<>();
    private static final Map<UUID, Long> LAST_FLYING = new HashMap<>();
    private static final Map<UUID, Long> LAST_SHOCKWAVE = new HashMap<>();
    private static final Map<UUID, Long> LAST_GOLDEN_BELL = new HashMap<>();
    private static final Map<UUID, Long> LAST_HUNDRED_SWORD_TOME = new HashMap<>();
    /**
     * Re-entry guard. While it is true, handleIncomingDamage returns at once for every event, so
     * any damage event raised while the reflection is being dealt is neither reduced nor
     * reflected.
     */
    private static boolean REFLECTING_GOLDEN_BELL = false;

    private WeaponSkillManager() {
    }

    /**
     * Reads every attack-skill enchantment on the main-hand item and fires each skill whose level
     * is positive and whose own cooldown has passed. The skills are independent, so one attack can
     * fire several at once. Each level is clamped to 3 before spawning, and the spawn methods
     * treat 3 as their top level.
     */
    public static void tryTriggerFromAttack(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        ItemStack weapon = player.getMainHandItem();
        if (weapon.isEmpty()) {
            return;
        }

        // lookupOrThrow and getOrThrow throw if the registry or any listed key is missing, so
        // every one of these enchantments must be registered for this method to get past this
        // point.
        HolderLookup.RegistryLookup<Enchantment> enchantments = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> swordWave = enchantments.getOrThrow(ModEnchantments.SWORD_WAVE);
        Holder<Enchantment> verticalWave = enchantments.getOrThrow(ModEnchantments.VERTICAL_WAVE);
        Holder<Enchantment> crossSlash = enchantments.getOrThrow(ModEnchantments.CROSS_SLASH);
        Holder<Enchantment> twinSlash = enchantments.getOrThrow(ModEnchantments.TWIN_SLASH);
        Holder<Enchantment> moonSlash = enchantments.getOrThrow(ModEnchantments.MOON_SLASH);
        Holder<Enchantment> riftSlash = enchantments.getOrThrow(ModEnchantments.RIFT_SLASH);
        Holder<Enchantment> flyingSwordGold = enchantments.getOrThrow(ModEnchantments.FLYING_SWORD_GOLD);
        Holder<Enchantment> flyingSwordBlue = enchantments.getOrThrow(ModEnchantments.FLYING_SWORD_BLUE);
        Holder<Enchantment> flyingSwordVoid = enchantments.getOrThrow(ModEnchantments.FLYING_SWORD_VOID);
        Holder<Enchantment> flyingFormationBack = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_BACK);
        Holder<Enchantment> flyingFormationWings = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_WINGS);
        Holder<Enchantment> flyingFormationRing = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_RING);
        Holder<Enchantment> flyingFormationLock = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_LOCK);
        Holder<Enchantment> shockwave = enchantments.getOrThrow(ModEnchantments.SHOCKWAVE);

        int swordWaveLevel = EnchantmentHelper.getItemEnchantmentLevel(swordWave, weapon);
        int verticalWaveLevel = EnchantmentHelper.getItemEnchantmentLevel(verticalWave, weapon);
        int crossSlashLevel = EnchantmentHelper.getItemEnchantmentLevel(crossSlash, weapon);
        int twinSlashLevel = EnchantmentHelper.getItemEnchantmentLevel(twinSlash, weapon);
        int moonSlashLevel = EnchantmentHelper.getItemEnchantmentLevel(moonSlash, weapon);
        int riftSlashLevel = EnchantmentHelper.getItemEnchantmentLevel(riftSlash, weapon);
        int flyingSwordGoldLevel = EnchantmentHelper.getItemEnchantmentLevel(flyingSwordGold, weapon);
        int flyingSwordBlueLevel = EnchantmentHelper.getItemEnchantmentLevel(flyingSwordBlue, weapon);
        int flyingSwordVoidLevel = EnchantmentHelper.getItemEnchantmentLevel(flyingSwordVoid, weapon);
        int flyingFormationBackLevel = EnchantmentHelper.getItemEnchantmentLevel(flyingFormationBack, weapon);
        int flyingFormationWingsLevel = EnchantmentHelper.getItemEnchantmentLevel(flyingFormationWings, weapon);
        int flyingFormationRingLevel = EnchantmentHelper.getItemEnchantmentLevel(flyingFormationRing, weapon);
        int flyingFormationLockLevel = EnchantmentHelper.getItemEnchantmentLevel(flyingFormationLock, weapon);
        int shockwaveLevel = EnchantmentHelper.getItemEnchantmentLevel(shockwave, weapon);
        // Golden bell is not in this list; it only activates through tryActivateGoldenBell.
        // Returning here skips the game time and UUID reads for weapons without any attack skill.
        if (swordWaveLevel <= 0 && verticalWaveLevel <= 0 && crossSlashLevel <= 0
                && twinSlashLevel <= 0 && moonSlashLevel <= 0 && riftSlashLevel <= 0
                && flyingSwordGoldLevel <= 0 && flyingSwordBlueLevel <= 0 && flyingSwordVoidLevel <= 0
                && shockwaveLevel <= 0 && flyingFormationBackLevel <= 0 && flyingFormationWingsLevel <= 0
                && flyingFormationRingLevel <= 0 && flyingFormationLockLevel <= 0) {
            return;
        }

        long gameTime = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();

        // Every skill follows the same order: check its cooldown, record the current tick, then
        // spawn. With a 10-tick cooldown and a last use at tick 100, an attack at tick 109 is
        // skipped (9 < 10), and one at tick 110 fires and stores 110.
        if (swordWaveLevel > 0 && cooldownReady(LAST_DIAGONAL, playerId, gameTime, DIAGONAL_WAVE_COOLDOWN)) {
            LAST_DIAGONAL.put(playerId, gameTime);
            // Style 0 is the diagonal wave and style 1, in the next block, the vertical one.
            // spawnSwordWave does not pass the style through WeaponArchetype, unlike the technique
            // slashes below.
            spawnSwordWave(player, Math.min(3, swordWaveLevel), 0);
        }

        if (verticalWaveLevel > 0 && cooldownReady(LAST_VERTICAL, playerId, gameTime, VERTICAL_WAVE_COOLDOWN)) {
            LAST_VERTICAL.put(playerId, gameTime);
            spawnSwordWave(player, Math.min(3, verticalWaveLevel), 1);
        }

        if (crossSlashLevel > 0 && cooldownReady(LAST_CROSS, playerId, gameTime, CROSS_SLASH_COOLDOWN)) {
            LAST_CROSS.put(playerId, gameTime);
            // Technique slashes use styles 2 to 5, in the order cross, twin, moon, rift.
            // spawnTechniqueSlash picks the wave layout, and spawnWaveInstance may adapt the style
            // per weapon.
            spawnTechniqueSlash(player, Math.min(3, crossSlashLevel), 2);
        }

        if (twinSlashLevel > 0 && cooldownReady(LAST_TWIN, playerId, gameTime, TWIN_SLASH_COOLDOWN)) {
            LAST_TWIN.put(playerId, gameTime);
            spawnTechniqueSlash(player, Math.min(3, twinSlashLevel), 3);
        }

        if (moonSlashLevel > 0 && cooldownReady(LAST_MOON, playerId, gameTime, MOON_SLASH_COOLDOWN)) {
            LAST_MOON.put(playerId, gameTime);
            spawnTechniqueSlash(player, Math.min(3, moonSlashLevel), 4);
        }

        if (riftSlashLevel > 0 && cooldownReady(LAST_RIFT, playerId, gameTime, RIFT_SLASH_COOLDOWN)) {
            LAST_RIFT.put(playerId, gameTime);
            spawnTechniqueSlash(player, Math.min(3, riftSlashLevel), 5);
        }

        // Only one flying sword variant fires per attack, and the highest level wins. Blue and
        // void compare with >=, so ties go to the later one. Gold 2, blue 2, void 1 gives blue at
        // level 2 (variant 1); all three at 0 leave level 0 and variant -1.
        int flyingSwordLevel = 0;
        int flyingVariant = -1;

        if (flyingSwordGoldLevel > flyingSwordLevel) {
            flyingSwordLevel = flyingSwordGoldLevel;
            flyingVariant = 0;
        }

        if (flyingSwordBlueLevel >= flyingSwordLevel && flyingSwordBlueLevel > 0) {
            flyingSwordLevel = flyingSwordBlueLevel;
            flyingVariant = 1;
        }

        if (flyingSwordVoidLevel >= flyingSwordLevel && flyingSwordVoidLevel > 0) {
            flyingSwordLevel = flyingSwordVoidLevel;
            flyingVariant = 2;
        }

        // Formation style takes the last present enchantment in the order back, wings, ring, lock,
        // so lock beats ring and ring beats wings. With none present the style stays 0, the same
        // value as back.
        int formationStyle = 0;
        if (flyingFormationBackLevel > 0) formationStyle = 0;
        if (flyingFormationWingsLevel > 0) formationStyle = 1;
        if (flyingFormationRingLevel > 0) formationStyle = 2;
        if (flyingFormationLockLevel > 0) formationStyle = 3;
        // A formation enchantment without any flying sword enchantment still fires a level 1 gold
        // (variant 0) volley, so variant -1 never reaches spawnFlyingSwords from here.
        if (flyingSwordLevel <= 0 && (flyingFormationBackLevel > 0 || flyingFormationWingsLevel > 0 || flyingFormationRingLevel > 0 || flyingFormationLockLevel > 0)) {
            flyingSwordLevel = 1;
            flyingVariant = 0;
        }

        // One cooldown covers every variant and formation, so switching variant does not skip the
        // 80-tick wait.
        if (flyingSwordLevel > 0 && cooldownReady(LAST_FLYING, playerId, gameTime, FLYING_SWORD_COOLDOWN)) {
            LAST_FLYING.put(playerId, gameTime);
            spawnFlyingSwords(player, Math.min(3, flyingSwordLevel), flyingVariant, formationStyle);
        }

        // The shockwave has its own cooldown and can fire on the same attack as any slash.
        if (shockwaveLevel > 0 && cooldownReady(LAST_SHOCKWAVE, playerId, gameTime, SHOCKWAVE_COOLDOWN)) {
            LAST_SHOCKWAVE.put(playerId, gameTime);
            spawnShockwave(player, Math.min(3, shockwaveLevel));
        }
    }

    /**
     * Activates the bell from either hand, using the higher of the main-hand and off-hand levels,
     * clamped to 3. A missing skill or an active cooldown shows a translatable action-bar message
     * and returns. The cooldown checked is the one for the current level, so an earlier level 1
     * cast (240 ticks) waits only 160 ticks when the held level is now 3.
     */
    public static void tryActivateGoldenBell(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        Holder<Enchantment> bell = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ModEnchantments.GOLDEN_BELL);
        int level = Math.min(3, Math.max(
                EnchantmentHelper.getItemEnchantmentLevel(bell, player.getMainHandItem()),
                EnchantmentHelper.getItemEnchantmentLevel(bell, player.getOffhandItem())
        ));
        if (level <= 0) {
            player.displayClientMessage(Component.translatable("message.weaponarts.golden_bell.no_skill"), true);
            return;
        }
        long gameTime = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();
        if (!cooldownReady(LAST_GOLDEN_BELL, playerId, gameTime, GOLDEN_BELL_COOLDOWN[level])) {
            player.displayClientMessage(Component.translatable("message.weaponarts.golden_bell.cooldown"), true);
            return;
        }
        LAST_GOLDEN_BELL.put(playerId, gameTime);
        int duration = GOLDEN_BELL_DURATION[level];
        // endTick is absolute game time: a level 2 cast at tick 1000 ends at 1080. The state keeps
        // the player object, so tickGoldenBells can reach the player and level without a lookup.
        ACTIVE_GOLDEN_BELLS.put(playerId, new GoldenBellState(player, gameTime + duration, level));
        ServerLevel serverLevel = player.serverLevel();
        // Null as the excluded player means the caster also receives the payload; it goes to
        // players within 96 blocks of the caster.
        PacketDistributor.sendToPlayersNear(serverLevel, null, player.getX(), player.getY(), player.getZ(), 96.0,
                new GoldenBellVisualPayload(player.getId(), duration, level));
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.72F, 1.12F + level * 0.06F);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.95F, 0.88F + level * 0.06F);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.42F, 1.18F + level * 0.08F);
        // The strong pulse draws the larger activation burst; hits and the periodic tick use the
        // weak form.
        spawnGoldenBellPulse(serverLevel, player, level, true);
        player.displayClientMessage(Component.translatable("message.weaponarts.golden_bell.activated"), true);
    }

    /**
     * Acts only on players. During an active bell it cuts the incoming amount by a level-based
     * fraction and sets the event's invulnerability ticks. If the damage source's entity is living
     * and not allied, it also deals back a fraction of the original, unreduced amount.
     */
    public static void handleIncomingDamage(LivingIncomingDamageEvent event) {
        if (REFLECTING_GOLDEN_BELL || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        GoldenBellState state = ACTIVE_GOLDEN_BELLS.get(player.getUUID());
        // The endTick check is needed because an expired entry can remain in ACTIVE_GOLDEN_BELLS
        // until the next tickGoldenBells pass.
        if (state == null || player.serverLevel().getGameTime() >= state.endTick || !player.isAlive()) {
            return;
        }

        int level = state.level;
        float incoming = event.getAmount();
        // Zero or negative amounts return before any pulse, sound or reflection.
        if (incoming <= 0.0F) {
            return;
        }
        // Level 3 takes the default branch; levels are already clamped to 1 to 3 on activation.
        float blockFraction = switch (level) {
            case 1 -> 0.45F;
            case 2 -> 0.60F;
            default -> 0.72F;
        };
        float reflectFraction = switch (level) {
            case 1 -> 0.30F;
            case 2 -> 0.45F;
            default -> 0.60F;
        };

        // Worked case: 10 incoming at level 2 blocks 60%, so the event amount becomes 4.0. The
        // reflection below uses the saved incoming value, 10 × 0.45 = 4.5, not the reduced amount.
        event.setAmount(Math.max(0.0F, incoming * (1.0F - blockFraction)));
        event.setInvulnerabilityTicks(6);

        ServerLevel serverLevel = player.serverLevel();
        spawnGoldenBellPulse(serverLevel, player, level, false);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.85F, 0.9F + 0.07F * level);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.44F, 1.25F + 0.06F * level);

        // getEntity() is the causing entity of the damage source, so the shooter of a projectile
        // is reflected at as well as a melee attacker. The player's own damage, dead sources and
        // allied sources are skipped.
        if (event.getSource().getEntity() instanceof LivingEntity target && target != player && target.isAlive() && !player.isAlliedTo(target)) {
            // Reflected damage is clamped to 1 to 30. 80 incoming at level 3 gives 48, which is
            // capped to 30; 1 incoming at level 1 gives 0.3, which is raised to 1.
            float reflected = Math.min(30.0F, Math.max(1.0F, incoming * reflectFraction));
            // The flag is cleared in finally, so an exception from SkillDamage.hurt cannot leave
            // every later damage event ignored.
            REFLECTING_GOLDEN_BELL = true;
            try {
                SkillDamage.hurt(player, target, reflected);
            } finally {
                REFLECTING_GOLDEN_BELL = false;
            }
            Vec3 targetMid = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, targetMid.x, targetMid.y, targetMid.z, 6 + level * 3, 0.22, 0.28, 0.22, 0.06);
            serverLevel.sendParticles(ParticleTypes.END_ROD, targetMid.x, targetMid.y, targetMid.z, 2 + level, 0.12, 0.16, 0.12, 0.02);
            serverLevel.playSound(null, target.blockPosition(), SoundEvents.ANVIL_HIT, SoundSource.PLAYERS, 0.28F, 1.65F - level * 0.08F);
            player.displayClientMessage(Component.translatable("message.weaponarts.golden_bell.reflected"), true);
        }
    }

    /**
     * Runs first in tick(). It removes bells whose player is removed or dead, and removes expired
     * bells after a closing sound. Live bells emit a weak pulse whenever game time is a multiple
     * of 8 (now & 7 == 0).
     */
    private static void tickGoldenBells() {
        if (ACTIVE_GOLDEN_BELLS.isEmpty()) {
            return;
        }
        ACTIVE_GOLDEN_BELLS.entrySet().removeIf(entry -> {
            GoldenBellState state = entry.getValue();
            ServerPlayer player = state.player;
            if (player.isRemoved() || !player.isAlive()) {
                return true;
            }
            long now = player.serverLevel().getGameTime();
            if (now >= state.endTick) {
                player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.35F, 1.25F);
                return true;
            }
            if ((now & 7L) == 0L) {
                spawnGoldenBellPulse(player.serverLevel(), player, state.level, false);
            }
            return false;
        });
    }

    /**
     * Draws a ring of particles around the player shaped as a dome. Each particle gets one of 4
     * heights (strong pulse) or 3 (weak pulse) by index, and its distance from the player shrinks
     * with height. The whole ring turns with game time, 0.035 rad per tick, and particles
     * alternate between end rod and electric spark by index parity.
     */
    private static void spawnGoldenBellPulse(ServerLevel level, ServerPlayer player, int skillLevel, boolean strong) {
        // Level 1 gives 36 particles for the strong pulse and 11 for the weak one; level 3 gives
        // 52 and 17.
        int count = strong ? 28 + skillLevel * 8 : 8 + skillLevel * 3;
        double radius = 1.65 + skillLevel * 0.18;
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count + level.getGameTime() * 0.035;
            double lift = strong ? 0.16 + (i % 4) * 0.48 : 0.14 + (i % 3) * 0.58;
            // Dome profile: spread = radius × sqrt(1 − lift / (1.45 × radius)), with the term
            // under the root floored at 0.08. At level 1 (radius 1.83), a lift of 1.60 gives
            // sqrt(1 − 0.603) × 1.83 ≈ 1.15. The floor keeps the highest particles at least
            // sqrt(0.08) ≈ 0.28 of the radius out.
            double spread = radius * Math.sqrt(Math.max(0.08, 1.0 - Math.min(1.0, lift / (radius * 1.45))));
            double x = player.getX() + Math.cos(angle) * spread;
            double z = player.getZ() + Math.sin(angle) * spread;
            level.sendParticles((i & 1) == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                    x, player.getY() + lift, z, 1, 0.015, 0.025, 0.015, 0.005);
        }
    }

    /**
     * Summons 100 swords in a formation behind the caster, each released after its own delay
     * toward a locked target or a point ahead. It then queues a finisher that strikes the same
     * point later. The style is first passed through WeaponArchetype.adaptFormationStyle and only
     * afterwards checked and clamped.
     */
    public static void tryActivateHundredSwordTome(ServerPlayer player, int formationStyle) {
        formationStyle = WeaponArchetype.adaptFormationStyle(player, formationStyle);
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        // Clamping after adaptation means hundredSwordSlot and the switches below only ever see 0
        // to 3.
        formationStyle = Math.max(0, Math.min(3, formationStyle));
        long gameTime = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();
        if (!cooldownReady(LAST_HUNDRED_SWORD_TOME, playerId, gameTime, HUNDRED_SWORD_TOME_COOLDOWN)) {
            player.displayClientMessage(Component.translatable("message.weaponarts.hundred_sword.cooldown"), true);
            return;
        }
        LAST_HUNDRED_SWORD_TOME.put(playerId, gameTime);

        // Builds a player-relative frame: look forward, right from rightOf, and up perpendicular
        // to both. The muzzle, the centre of the formation, sits 2.35 blocks behind the eyes and
        // 0.58 up.
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = rightOf(look);
        Vec3 up = right.cross(look).normalize();
        Vec3 eye = player.getEyePosition();
        Vec3 muzzle = eye.subtract(look.scale(2.35)).add(up.scale(0.58));
        // targetPoint is fixed here: 55% up the locked target's body, or 64 blocks along the look
        // when nothing qualifies within 72 blocks. The swords and the finisher keep this snapshot
        // and do not follow later movement.
        LivingEntity target = findLockTarget(player, 72.0);
        Vec3 targetPoint = target == null ? eye.add(look.scale(64.0)) : target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        // Speed is in blocks per tick and is then scaled per weapon by
        // WeaponArchetype.formationSpeed.
        double speed = switch (formationStyle) {
            case 1 -> 1.48;
            case 2 -> 1.75;
            case 3 -> 1.62;
            default -> 1.62;
        };
        speed *= WeaponArchetype.formationSpeed(player);
        // Per-sword damage is the larger of a style floor and 32% of base attack, scaled by
        // formationDamage. Base 10 with style 0 gives max(4.2, 3.2) = 4.2 before scaling.
        float damage = Math.max(switch (formationStyle) {
            case 1 -> 5.0F;
            case 2 -> 3.8F;
            case 3 -> 4.7F;
            default -> 4.2F;
        }, baseAttackDamage(player) * 0.32F) * WeaponArchetype.formationDamage(player);

        for (int i = 0; i < 100; i++) {
            Vec3 position = hundredSwordSlot(muzzle, right, up, i, formationStyle);
            Vec3 to = targetPoint.subtract(position);
            // A slot lying on the target point would normalize a zero vector, so it falls back to
            // the look direction.
            Vec3 direction = to.lengthSqr() < 0.000001 ? look : to.normalize();
            // Releases run in groups of ten slots, 3 ticks apart, with 0 to 2 ticks of jitter from
            // i % 3. Slot 0 waits 48 ticks, slot 37 waits 48 + 9 + 1 = 58, and the last releases
            // come at 77 ticks. Each sword then flies at most 68 ticks.
            int delay = 48 + (i / 10) * 3 + (i % 3);
            HUNDRED_SWORDS.add(new HundredSword(player, position, direction.scale(speed), 68, delay, damage, formationStyle, i));
        }

        ServerLevel level = player.serverLevel();
        // One payload describes the whole summon for clients within 128 blocks, with a 156-tick
        // duration and the final flag false. The finisher later sends the same payload type with
        // true.
        PacketDistributor.sendToPlayersNear(level, null, eye.x, eye.y, eye.z, 128.0,
                new HundredSwordVisualPayload(eye.x, eye.y, eye.z, look.x, look.y, look.z, targetPoint.x, targetPoint.y, targetPoint.z, formationStyle, 156, false));
        playHundredSwordSummon(level, player, formationStyle);
        spawnHundredSwordSummonParticles(level, muzzle, formationStyle);
        // The finisher waits 112 ticks, past the last sword release at 77. It deals the larger of
        // a style floor and 2.35 × base attack, scaled by formationDamage: base 15 with style 2
        // gives max(24, 35.25) = 35.25.
        HUNDRED_SWORD_FINISHERS.add(new HundredSwordFinisher(
                player,
                eye,
                look,
                targetPoint,
                formationStyle,
                112,
                Math.max(switch (formationStyle) {
                    case 1 -> 32.0F;
                    case 2 -> 24.0F;
                    case 3 -> 34.0F;
                    default -> 28.0F;
                }, baseAttackDamage(player) * 2.35F) * WeaponArchetype.formationDamage(player)
        ));
        player.displayClientMessage(Component.translatable(hundredSwordCastMessage(formationStyle)), true);
    }

    /**
     * Maps the style to its cast message key; 0 and any other value use the celestial key.
     */
    private static String hundredSwordCastMessage(int style) {
        return switch (style) {
            case 1 -> "message.weaponarts.hundred_sword.void";
            case 2 -> "message.weaponarts.hundred_sword.azure";
            case 3 -> "message.weaponarts.hundred_sword.imperial";
            default -> "message.weaponarts.hundred_sword.celestial";
        };
    }

    /**
     * Places slot i (0 to 99) in the plane of right and up around the muzzle. Style 0 makes five
     * rings of 20, each ring 0.66 further out and turned a further half step (π/20) from the ring
     * inside it; slot 45 is ring 2, position 5, radius 2.37. Any style other than 0, 1 or 2 uses
     * the last layout.
     */
    private static Vec3 hundredSwordSlot(Vec3 muzzle, Vec3 right, Vec3 up, int i, int style) {
        if (style == 0) {
            int ring = i / 20;
            int ringIndex = i % 20;
            double radius = 1.05 + ring * 0.66;
            double angle = Math.PI * 2.0 * ringIndex / 20.0 + ring * Math.PI / 20.0;
            return muzzle.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
        }
        // Style 1 takes a 10 × 10 grid at 0.64 spacing centred on the muzzle and turns it 45° into
        // a diamond. The (x − y) and (x + y) terms scaled by 0.72 keep neighbouring slots about
        // 0.65 apart. A sine offset of up to 0.16 breaks up the regular rows.
        if (style == 1) {
            int col = i % 10;
            int row = i / 10;
            double x = (col - 4.5) * 0.64;
            double y = (row - 4.5) * 0.64;
            double rt = (x - y) * 0.72;
            double ut = (x + y) * 0.72;
            double wave = Math.sin(i * 1.73) * 0.16;
            return muzzle.add(right.scale(rt + wave)).add(up.scale(ut - wave * 0.4));
        }
        // Style 2 is a spiral: the radius grows linearly from 0.55 at slot 0 to 4.20 at slot 99,
        // while the angle advances 0.49 rad per slot.
        if (style == 2) {
            double radius = 0.55 + (i / 99.0) * 3.65;
            double angle = i * 0.49;
            return muzzle.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
        }
        // Style 3 stacks ten rows of ten, each row 0.31 wider and 0.53 higher than the one before.
        // Within a row, side runs from −1 to 1 and the (1 − side²) term raises the middle, so each
        // row arches. Slot 0 sits 1.15 to the left of the muzzle and 2.15 below it.
        int row = i / 10;
        int col = i % 10;
        double side = (col - 4.5) / 4.5;
        double y = -2.15 + row * 0.53 + (1.0 - side * side) * (0.34 + row * 0.025);
        return muzzle.add(right.scale(side * (1.15 + row * 0.31))).add(up.scale(y));
    }

    /**
     * Plays the summon sounds at a pitch set by the style; styles 1 and 3 add one more sound each.
     */
    private static void playHundredSwordSummon(ServerLevel level, ServerPlayer player, int style) {
        float pitch = switch (style) {
            case 1 -> 0.62F;
            case 2 -> 1.42F;
            case 3 -> 0.88F;
            default -> 1.08F;
        };
        level.playSound(null, player.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.78F, pitch);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.62F, pitch + 0.18F);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.92F, pitch + 0.30F);
        if (style == 1) {
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.30F, 0.64F);
        } else if (style == 3) {
            level.playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.45F, 0.82F);
        }
    }

    /**
     * Draws 48 particles on a radius of about 4.1 around the muzzle. The ring uses world X and Y
     * at the muzzle's Z rather than the player frame, so its plane stays fixed whichever way the
     * caster faces.
     */
    private static void spawnHundredSwordSummonParticles(ServerLevel level, Vec3 muzzle, int style) {
        for (int i = 0; i < 48; i++) {
            double a = Math.PI * 2.0 * i / 48.0;
            double r = 4.1 + 0.18 * Math.sin(i * 1.7);
            double x = muzzle.x + Math.cos(a) * r;
            double y = muzzle.y + Math.sin(a) * r;
            if (style == 1) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y, muzzle.z, 1, 0.015, 0.015, 0.015, 0.0);
            } else if (style == 2) {
                level.sendParticles(ParticleTypes.ENCHANT, x, y, muzzle.z, 1, 0.015, 0.015, 0.015, 0.01);
            } else {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, muzzle.z, 1, 0.015, 0.015, 0.015, 0.01);
            }
        }
    }

    /**
     * Snapshot of one activation: the player object, the absolute game tick at which the bell
     * ends, and the level (1 to 3) that picks the block and reflect fractions.
     */
    private static final class GoldenBellState {
        private final ServerPlayer player;
        private final long endTick;
        private final int level;

        private GoldenBellState(ServerPlayer player, long endTick, int level) {
            this.player = player;
            this.endTick = endTick;
            this.level = level;
        }
    }

    /**
     * A player with no entry counts as ready. Otherwise the skill is ready once gameTime − last ≥
     * cooldownTicks: a last use at 500 with a 240-tick cooldown is ready from tick 740.
     */
    private static boolean cooldownReady(Map<UUID, Long> cooldowns, UUID playerId, long gameTime, int cooldownTicks) {
        // Far-past default that still leaves room for the subtraction without overflowing.
        return gameTime - cooldowns.getOrDefault(playerId, Long.MIN_VALUE / 4) >= cooldownTicks;
    }

    /**
     * Reads the attack damage attribute, modifiers included, and floors it at 1, so skill damage
     * never scales from zero or negative attack values.
     */
    private static float baseAttackDamage(ServerPlayer player) {
        return (float) Math.max(1.0, player.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /**
     * Horizontal right-hand vector for a look direction: look × (0, 1, 0). Facing south, (0, 0,
     * 1), gives (−1, 0, 0). Looking straight up or down makes the product nearly zero, so a fixed
     * +X is returned instead of normalizing a zero vector.
     */
    private static Vec3 rightOf(Vec3 look) {
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.00001) {
            return new Vec3(1.0, 0.0, 0.0);
        }
        return right.normalize();
    }

    /**
     * Chooses the wave layout from the raw style, before any archetype adaptation. Style 2 sends
     * two waves on one line with opposite slashSign, which mirrors the blade tilt into a cross.
     * Style 3 sends two waves offset sideways by 0.55 + 0.10 × level each way (±0.75 at level 2).
     * Any other style sends one wave, with multiplier 2.05 for style 5 and 1.45 otherwise.
     */
    private static void spawnTechniqueSlash(ServerPlayer player, int level, int style) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = rightOf(look);
        if (style == 2) {
            spawnWaveInstance(player, level, style, 1, Vec3.ZERO, 0.95F);
            spawnWaveInstance(player, level, style, -1, Vec3.ZERO, 0.95F);
        } else if (style == 3) {
            spawnWaveInstance(player, level, style, 1, right.scale(0.55 + level * 0.10), 0.82F);
            spawnWaveInstance(player, level, style, 1, right.scale(-0.55 - level * 0.10), 0.82F);
        } else {
            spawnWaveInstance(player, level, style, 1, Vec3.ZERO, style == 5 ? 2.05F : 1.45F);
        }
    }

    /**
     * Builds one technique wave. The style is adapted by WeaponArchetype first, and the distance,
     * speed, radius and hit cap follow the adapted style. The damage multiplier was chosen by the
     * caller from the raw style.
     */
    private static void spawnWaveInstance(ServerPlayer player, int level, int style, int slashSign, Vec3 sideOffset, float damageMultiplier) {
        int adaptedStyle = WeaponArchetype.adaptSlashStyle(player, style);
        double distance = switch (adaptedStyle) {
            case 5 -> 10.0 + level * 2.0;
            case 4 -> 10.0 + level * 4.0;
            default -> 10.0 + level * 4.0;
        };
        // Style 5 and style 4 waves move less per tick, so they take more ticks to cover their
        // distance; every speed is scaled by WeaponArchetype.speed.
        double speed = (adaptedStyle == 5 ? 0.70 : adaptedStyle == 4 ? 0.82 : 1.0) * WeaponArchetype.speed(player);
        double radius = switch (level) {
            case 1 -> 1.0;
            case 2 -> 1.32;
            default -> 1.62;
        };
        if (adaptedStyle == 4) {
            radius *= 1.42;
        }
        if (adaptedStyle == 5) {
            radius *= 1.42;
            radius *= WeaponArchetype.radius(player);
        }
        // Style 5 can hit 36 entities, style 4 can hit 32, and the rest 24 + level.
        int maxHits = adaptedStyle == 5 ? 36 : adaptedStyle == 4 ? 32 : 24 + level;

        Vec3 look = player.getLookAngle().normalize();
        Vec3 start = player.getEyePosition().add(look.scale(1.35)).add(sideOffset).add(0.0, -0.2, 0.0);
        // Lifetime in ticks is distance / speed rounded up, and at least 1. A style 4 wave at
        // level 3 with an archetype speed of 1.0 covers 22 blocks at 0.82 per tick, so 26.8 rounds
        // up to 27 ticks.
        int life = Math.max(1, (int) Math.ceil(distance / speed));
        // Damage = base × multiplier × (1.05 + 0.18 × level) × archetype damage. Base 8 with style
        // 5 (2.05) at level 3 gives 8 × 2.05 × 1.59 ≈ 26.1 before the archetype factor.
        float damage = baseAttackDamage(player) * damageMultiplier * (1.05F + level * 0.18F) * WeaponArchetype.damage(player);
        SWORD_WAVES.add(new SwordWave(player, start, look.scale(speed), life, damage, radius, maxHits, level, slashSign, adaptedStyle));
        PacketDistributor.sendToPlayersNear(
                player.serverLevel(),
                null,
                start.x,
                start.y,
                start.z,
                80.0,
                new SwordWaveVisualPayload(start.x, start.y, start.z, look.x, look.y, look.z, life, level, slashSign, adaptedStyle)
        );
        playSwordWaveCastEffects(player, start, look, level, adaptedStyle);
    }

    /**
     * Builds a basic sword wave without archetype adaptation. Speed is fixed at 1 block per tick,
     * so life equals distance: 10, 14 or 18 ticks for levels 1, 2 and 3. Style 1 gets more hits
     * and a higher multiplier than style 0: at level 2 it can hit 4 targets at 1.05 × base,
     * against 3 at 0.86 × base. Any style other than 1 takes the style 0 values.
     */
    public static void spawnSwordWave(ServerPlayer player, int level, int style) {
        double distance = switch (level) {
            case 1 -> 10.0;
            case 2 -> 14.0;
            default -> 18.0;
        };
        double speed = 1.0;
        double radius = switch (level) {
            case 1 -> 0.85;
            case 2 -> 1.10;
            default -> 1.35;
        };
        int maxHits;
        float damageMultiplier;

        if (style == 1) {
            maxHits = switch (level) {
                case 1 -> 2;
                case 2 -> 4;
                default -> 6;
            };
            damageMultiplier = switch (level) {
                case 1 -> 0.78F;
                case 2 -> 1.05F;
                default -> 1.38F;
            };
        } else {
            maxHits = switch (level) {
                case 1 -> 1;
                case 2 -> 3;
                default -> 5;
            };
            damageMultiplier = switch (level) {
                case 1 -> 0.62F;
                case 2 -> 0.86F;
                default -> 1.16F;
            };
        }

        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = rightOf(look);
        int slashSign = 1;
        // Both styles start 1.35 ahead of the eyes and slightly lower, and style 0 is also shifted
        // 0.18 to the right. The same start point is sent in the payload below.
        Vec3 start = player.getEyePosition()
                .add(look.scale(1.35))
                .add(right.scale(style == 0 ? 0.18 : 0.0))
                .add(0.0, style == 1 ? -0.15 : -0.22, 0.0);
        int life = Math.max(1, (int) Math.ceil(distance / speed));
        float damage = baseAttackDamage(player) * damageMultiplier;
        SWORD_WAVES.add(new SwordWave(player, start, look.scale(speed), life, damage, radius, maxHits, level, slashSign, style));
        PacketDistributor.sendToPlayersNear(
                player.serverLevel(),
                null,
                start.x,
                start.y,
                start.z,
                72.0,
                new SwordWaveVisualPayload(start.x, start.y, start.z, look.x, look.y, look.z, life, level, slashSign, style)
        );
        playSwordWaveCastEffects(player, start, look, level, style);
    }

    /**
     * Plays the cast sounds and draws a short line of particles at the start point. The pitch and
     * the extra sounds depend on the style, and level 3 adds one more cast sound.
     */
    private static void playSwordWaveCastEffects(ServerPlayer player, Vec3 start, Vec3 look, int level, int style) {
        ServerLevel serverLevel = player.serverLevel();
        float pitch = switch (style) {
            case 1 -> 1.30F;
            case 2 -> 1.42F;
            case 3 -> 1.52F;
            case 4 -> 0.94F;
            case 5 -> 0.66F;
            default -> 1.12F;
        };
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.95F, pitch + level * 0.07F);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.48F, 1.10F + level * 0.10F);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.32F, style == 1 ? 1.62F : 1.42F);
        if (style == 5) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.22F, 0.62F);
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.20F, 0.58F);
        } else if (style == 4) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.24F, 1.52F);
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.26F, 1.38F);
        } else if (style == 2) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.20F, 1.72F);
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.30F, 1.90F);
        } else if (style == 3) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 0.26F, 1.72F);
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.28F, 1.65F);
        } else if (style == 1) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.14F, 1.78F);
        }
        if (level >= 3) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.20F, style == 1 ? 1.25F : 1.48F);
        }

        Vec3 right = rightOf(look);
        Vec3 up = right.cross(look).normalize();
        int particleCount = 7 + level * 3;
        for (int i = 0; i < particleCount; i++) {
            // t runs evenly from −0.5 to 0.5 over the particles; level 1 gives 10 particles at
            // steps of 1/9. Style 1 lays the line along up as a vertical stroke, while other
            // styles lay it along right with a slight rise. Every fourth particle is an end rod.
            double t = (i - (particleCount - 1) * 0.5) / Math.max(1.0, particleCount - 1.0);
            Vec3 pos = style == 1
                    ? start.add(up.scale(t * (1.20 + level * 0.25)))
                    : start.add(right.scale(t * (1.70 + level * 0.38))).add(up.scale(t * 0.34));
            serverLevel.sendParticles(i % 4 == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y, pos.z, 1, 0.035, 0.035, 0.035, 0.01);
        }
    }

    /**
     * Sends a formation aura to clients within 96 blocks, draws the summoning circle and plays
     * sounds. It then hands the shared speed, life and per-sword damage to one formation builder.
     * Higher levels reach further and fly faster, but each sword hits for less. For levels 1 to 3
     * every builder queues 12 × level swords, so 36 swords at level 3 total 3.24 × base if all
     * hit, against 2.4 × base for 12 swords at level 1.
     */
    public static void spawnFlyingSwords(ServerPlayer player, int level, int variant, int formationStyle) {
        double distance = switch (level) {
            case 1 -> 16.0;
            case 2 -> 20.0;
            default -> 24.0;
        };
        double speed = switch (level) {
            case 1 -> 1.18;
            case 2 -> 1.30;
            default -> 1.42;
        };
        float damageMultiplier = switch (level) {
            case 1 -> 0.20F;
            case 2 -> 0.13F;
            default -> 0.09F;
        };
        float damage = baseAttackDamage(player) * damageMultiplier;
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = rightOf(look);
        Vec3 up = right.cross(look).normalize();
        // Flight life is distance / speed rounded up: level 2 gives ceil(20 / 1.30) = 16 ticks
        // after each sword's launch delay.
        int life = Math.max(1, (int) Math.ceil(distance / speed));
        Vec3 center = player.position();
        PacketDistributor.sendToPlayersNear(
                player.serverLevel(),
                null,
                center.x,
                center.y,
                center.z,
                96.0,
                new FormationAuraPayload(center.x, center.y, center.z, look.x, look.y, look.z, 34 + level * 4, level, variant, formationStyle)
        );
        spawnMysticFormationParticles(player, variant, formationStyle, level, look, right, up);
        playFormationSummonSound(player, variant, formationStyle, level);

        // Formation 1 is wings, 2 is ring, 3 is lock, and 0 or any other value is the back arc.
        if (formationStyle == 1) {
            spawnWingFormation(player, level, variant, damage, speed, life, look, right, up);
        } else if (formationStyle == 2) {
            spawnRingFormation(player, level, variant, damage, speed, life, look, right, up);
        } else if (formationStyle == 3) {
            spawnLockFormation(player, level, variant, damage, speed, life, look, right, up);
        } else {
            spawnBackFormation(player, level, variant, damage, speed, life, look, right, up);
        }
    }

    /**
     * Clamps the level to 1 to 3, giving 12, 24 or 36 swords.
     */
    private static int flyingSwordCount(int level) {
        return 12 * Math.max(1, Math.min(3, level));
    }

    /**
     * Back formation: one row of 12 per level, capped at 3 rows. Each row lies on an arc behind
     * the eyes, with t from −1.30 to 1.30 setting the sideways spread through sin(t) and the
     * height through cos(t). Later rows are wider, higher and further back. Directions start from
     * look with a small inward and upward correction, so the arc converges slightly as it flies.
     */
    private static void spawnBackFormation(ServerPlayer player, int level, int variant, float damage, double speed, int life, Vec3 look, Vec3 right, Vec3 up) {
        int rows = Math.max(1, Math.min(3, level));
        int index = 0;
        for (int row = 0; row < rows; row++) {
            double span = 1.65 + row * 0.62;
            for (int i = 0; i < 12; i++) {
                double t = -1.30 + 2.60 * (i / 11.0);
                double x = Math.sin(t) * span * (1.22 + row * 0.05);
                double y = 0.10 + Math.cos(t) * (1.35 + row * 0.18) + row * 0.28;
                double z = -0.82 - row * 0.30 - Math.abs(Math.sin(t)) * 0.34;
                Vec3 pos = player.getEyePosition().add(look.scale(z)).add(right.scale(x)).add(up.scale(y));
                Vec3 direction = look.add(right.scale(-x * 0.012)).add(up.scale(0.014 + Math.cos(t) * 0.010)).normalize();
                // Launches run from the middle outward. |i − 5.5| × 1.20, rounded, adds 1 tick for
                // the two centre swords and 7 for the ends, on top of 26 plus 5 per row.
                int delay = 26 + row * 5 + (int) Math.round(Math.abs(i - 5.5) * 1.20);
                addFlyingSword(player, pos, direction, speed, life, delay, damage, level, variant, index++, 0);
            }
        }
    }

    /**
     * Wing formation: three bands of 2 × level swords on each side. pos is where the sword is
     * drawn in its formed wing. The simulated sword starts at launchPos, 86% of the way from a
     * shoulder anchor out to pos, so it begins slightly inward of its drawn slot. Band 0 curves
     * up, band 1 curves up less, and band 2 curves down.
     */
    private static void spawnWingFormation(ServerPlayer player, int level, int variant, float damage, double speed, int life, Vec3 look, Vec3 right, Vec3 up) {
        int perSide = 2 * Math.max(1, Math.min(3, level));
        int index = 0;
        for (int side : new int[] {-1, 1}) {
            for (int band = 0; band < 3; band++) {
                for (int i = 0; i < perSide; i++) {
                    // t runs from 1 / (perSide + 0.28) to just under 1, so no sword sits on the
                    // anchor; at level 1 (perSide 2), t is 0.44 and 0.88. curve = t^0.78 is larger
                    // than t below 1, which pushes the inner swords slightly further out than
                    // linear spacing.
                    double t = (i + 1.0) / (perSide + 0.28);
                    double curve = Math.pow(t, 0.78);
                    double span = band == 0 ? 3.25 + level * 0.42 : band == 1 ? 3.0 + level * 0.38 : 2.72 + level * 0.34;
                    double x = side * (0.82 + band * 0.10 + curve * span);
                    double y = band == 0
                            ? 0.55 + Math.sin(t * Math.PI * 0.62) * (2.2 + level * 0.16)
                            : band == 1
                            ? 0.18 + Math.sin(t * Math.PI * 0.58) * (1.3 + level * 0.12)
                            : -0.12 - Math.sin(t * Math.PI * 0.55) * (1.18 + level * 0.10);
                    double z = -0.74 - curve * (1.22 + level * 0.14) - band * 0.12;
                    Vec3 pos = player.getEyePosition().add(look.scale(z)).add(right.scale(x)).add(up.scale(y));
                    Vec3 target = player.getEyePosition()
                            .add(look.scale(-0.78 - band * 0.04))
                            .add(right.scale(side * (0.78 + band * 0.08)))
                            .add(up.scale(band == 0 ? 0.66 : band == 1 ? 0.20 : -0.18));
                    Vec3 launchPos = target.add(pos.subtract(target).scale(0.86));
                    // Each wing sword angles slightly toward the centre line (−side), more so near
                    // the body where (1 − t) is larger; band 0 tilts up and band 2 tilts down.
                    Vec3 direction = look
                            .add(right.scale(-side * (0.052 + 0.015 * (1.0 - t))))
                            .add(up.scale(band == 0 ? 0.022 : band == 2 ? -0.016 : 0.004))
                            .normalize();
                    // Release timing is 44 ticks plus 2 per position along the wing and 3 per
                    // band, so the inner swords of the top band fire first.
                    int delay = 44 + i * 2 + band * 3;
                    addFlyingSword(player, launchPos, pos, direction, speed, life, delay, damage, level, variant, index++, 1);
                }
            }
        }
    }

    /**
     * Ring formation: one ring of 12 per level, stacked 1.55 + 0.30 × ring above the eyes. The
     * ring plane uses right and a flattened forward. right from rightOf is horizontal, so the ring
     * stays level at any pitch. Looking straight up or down leaves forward near zero, so it falls
     * back to +Z.
     */
    private static void spawnRingFormation(ServerPlayer player, int level, int variant, float damage, double speed, int life, Vec3 look, Vec3 right, Vec3 up) {
        Vec3 forward = new Vec3(look.x, 0.0, look.z);
        if (forward.lengthSqr() < 0.00001) {
            forward = new Vec3(0.0, 0.0, 1.0);
        } else {
            forward = forward.normalize();
        }
        int index = 0;
        for (int ring = 0; ring < level; ring++) {
            Vec3 ringCenter = player.getEyePosition().add(new Vec3(0.0, 1.55 + ring * 0.30, 0.0)).add(forward.scale(0.08));
            double radius = 1.62 + ring * 0.72;
            // Odd rings are turned 15° (π/12), so their swords sit between those of the ring
            // below.
            double rotation = (ring & 1) == 0 ? 0.0 : Math.PI / 12.0;
            for (int i = 0; i < 12; i++) {
                double angle = rotation + Math.PI * 2.0 * i / 12.0;
                Vec3 launchPos = ringCenter.add(right.scale(Math.cos(angle) * radius)).add(forward.scale(Math.sin(angle) * radius));
                Vec3 direction = look.add(right.scale(Math.cos(angle) * 0.020)).add(up.scale(0.010 + ring * 0.004)).normalize();
                // Each ring releases 6 ticks after the one below it. Within a ring, i % 6 staggers
                // the swords by up to 5 ticks, and the two swords of each opposite pair (i and i +
                // 6) launch together.
                int delay = 28 + ring * 6 + (i % 6);
                addFlyingSword(player, launchPos, direction, speed, life, delay, damage, level, variant, index++, 2);
            }
        }
    }

    /**
     * Lock formation: picks one target within 16, 20 or 24 blocks and aims every sword from its
     * own start at 55% of the target's height. Directions are set once here, so the swords keep
     * their heading if the target moves; with no target they fly along the look. Swords sit on
     * orbits of 12 behind the eyes, each ring turned 15° further and launched 8 ticks later.
     */
    private static void spawnLockFormation(ServerPlayer player, int level, int variant, float damage, double speed, int life, Vec3 look, Vec3 right, Vec3 up) {
        int count = flyingSwordCount(level);
        double lockRange = switch (level) {
            case 1 -> 16.0;
            case 2 -> 20.0;
            default -> 24.0;
        };
        LivingEntity target = findLockTarget(player, lockRange);
        Vec3 targetPoint = target == null ? null : target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        for (int i = 0; i < count; i++) {
            int ring = i / 12;
            double angle = Math.PI * 2.0 * (i % 12) / 12.0 + ring * Math.PI / 12.0;
            double orbit = 2.10 + ring * 0.25;
            double x = Math.cos(angle) * orbit;
            double y = 0.62 + Math.sin(angle) * (1.42 + ring * 0.14) + ring * 0.18;
            Vec3 start = player.getEyePosition().add(look.scale(-0.86 - ring * 0.27)).add(right.scale(x)).add(up.scale(y));
            Vec3 direction = targetPoint == null ? look : targetPoint.subtract(start).normalize();
            int delay = 31 + ring * 8;
            addFlyingSword(player, start, direction, speed, life, delay, damage, level, variant, i, 3);
        }
        if (target != null) {
            // These lock sounds only play when a target was found.
            player.serverLevel().playSound(null, target.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.55F, 1.90F);
            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BREEZE_CHARGE, SoundSource.PLAYERS, 0.45F, 1.20F);
        }
    }

    /**
     * Returns the living, non-allied entity that best combines closeness with nearness to the look
     * line, or null. Candidates come from the player's bounding box grown by range. They are then
     * limited to a sphere of that range around the eyes and to dot ≥ 0.20, within about 78° of the
     * look.
     */
    private static LivingEntity findLockTarget(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        AABB area = player.getBoundingBox().inflate(range);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : player.serverLevel().getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && entity.isAlive() && !player.isAlliedTo(entity))) {
            Vec3 to = candidate.position().add(0.0, candidate.getBbHeight() * 0.55, 0.0).subtract(eye);
            double distSq = to.lengthSqr();
            if (distSq < 0.00001 || distSq > range * range) {
                continue;
            }
            double dot = look.dot(to.normalize());
            if (dot < 0.20) {
                continue;
            }
            // Score = distance² × (1.35 − 0.70 × dot), and the lowest score wins, so the look
            // direction counts but distance dominates. A target 10 blocks dead ahead scores 100 ×
            // 0.65 = 65. One 8 blocks away at dot 0.5 scores 64 × 1.00 = 64 and is chosen.
            double score = distSq * (1.35 - dot * 0.70);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Overload for formations whose drawn position is the same as the simulated one.
     */
    private static void addFlyingSword(ServerPlayer player, Vec3 pos, Vec3 direction, double speed, int life, int delay, float damage, int level, int variant, int index, int formationVariant) {
        addFlyingSword(player, pos, pos, direction, speed, life, delay, damage, level, variant, index, formationVariant);
    }

    /**
     * Normalizes the direction so speed alone sets the step length. Every third sword by index
     * gets a spark at its visual position. Each sword sends its own payload to clients within 96
     * blocks, carrying the same life and delay the server uses.
     */
    private static void addFlyingSword(ServerPlayer player, Vec3 pos, Vec3 visualPos, Vec3 direction, double speed, int life, int delay, float damage, int level, int variant, int index, int formationVariant) {
        Vec3 normalizedDirection = direction.normalize();
        FLYING_SWORDS.add(new FlyingSword(player, pos, normalizedDirection.scale(speed), life, delay, damage, level, variant, index, formationVariant));
        if (index % 3 == 0) {
            spawnFormationSpark(player.serverLevel(), visualPos, variant);
        }
        PacketDistributor.sendToPlayersNear(
                player.serverLevel(),
                null,
                visualPos.x,
                visualPos.y,
                visualPos.z,
                96.0,
                new FlyingSwordVisualPayload(visualPos.x, visualPos.y, visualPos.z, normalizedDirection.x, normalizedDirection.y, normalizedDirection.z, life, delay, level, variant, index, formationVariant)
        );
    }

    /**
     * Pitch follows the variant (void lower, blue higher), and volume and pitch rise with level;
     * the ring and lock formations add one more sound.
     */
    private static void playFormationSummonSound(ServerPlayer player, int variant, int formationVariant, int level) {
        ServerLevel serverLevel = player.serverLevel();
        float pitch = variant == 2 ? 0.72F : variant == 1 ? 1.34F : 1.05F;
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.48F + 0.06F * level, 0.82F + 0.05F * level);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.78F, pitch + 0.05F * level);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.42F, 1.25F + 0.07F * level);
        if (formationVariant == 2) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.30F, 1.45F);
        } else if (formationVariant == 3) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.42F, 1.18F);
        }
    }

    /**
     * Draws two particle shapes at the caster's feet. The first is a flat ring of 18 + 6 × level
     * particles at radius 1 + 0.28 × level. The second is a rising spiral of 16 + 4 × level
     * particles that turns 0.78 rad and climbs 0.075 per step. The particle type follows the
     * variant.
     */
    private static void spawnMysticFormationParticles(ServerPlayer player, int variant, int formationVariant, int level, Vec3 look, Vec3 right, Vec3 up) {
        ServerLevel serverLevel = player.serverLevel();
        Vec3 origin = player.position().add(0.0, 0.12, 0.0);
        int ringCount = 18 + level * 6;
        double ringRadius = 1.0 + level * 0.28;
        for (int i = 0; i < ringCount; i++) {
            double a = Math.PI * 2.0 * i / ringCount;
            double x = origin.x + Math.cos(a) * ringRadius;
            double z = origin.z + Math.sin(a) * ringRadius;
            if (variant == 2) {
                serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, x, origin.y + 0.04, z, 1, 0.01, 0.02, 0.01, 0.0);
            } else if (variant == 1) {
                serverLevel.sendParticles(ParticleTypes.ENCHANT, x, origin.y + 0.04, z, 1, 0.01, 0.02, 0.01, 0.0);
            } else {
                serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, origin.y + 0.04, z, 1, 0.01, 0.02, 0.01, 0.0);
            }
        }
        for (int i = 0; i < 16 + level * 4; i++) {
            double a = i * 0.78;
            double r = 0.35 + i * 0.025;
            Vec3 p = player.position().add(Math.cos(a) * r, 0.28 + i * 0.075, Math.sin(a) * r);
            if (variant == 2) {
                serverLevel.sendParticles(ParticleTypes.PORTAL, p.x, p.y, p.z, 1, 0.01, 0.01, 0.01, 0.01);
            } else if (variant == 1) {
                serverLevel.sendParticles(ParticleTypes.ENCHANT, p.x, p.y, p.z, 1, 0.01, 0.01, 0.01, 0.01);
            } else {
                serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0.01, 0.01, 0.01, 0.004);
            }
        }
    }

    /**
     * Queues one expanding ring centred 0.08 above the caster's feet. The level sets the final
     * radius, the growth per tick and the damage multiplier. Level 1 grows 0.65 per tick to 4
     * blocks, so it lives ceil(4 / 0.65) = 7 ticks.
     */
    public static void spawnShockwave(ServerPlayer player, int level) {
        double radius = switch (level) {
            case 1 -> 4.0;
            case 2 -> 6.0;
            default -> 8.0;
        };
        double speed = switch (level) {
            case 1 -> 0.65;
            case 2 -> 0.80;
            default -> 0.95;
        };
        float damageMultiplier = switch (level) {
            case 1 -> 0.88F;
            case 2 -> 1.20F;
            default -> 1.55F;
        };

        Vec3 center = new Vec3(player.getX(), player.getY() + 0.08, player.getZ());
        SHOCKWAVES.add(new Shockwave(player, center, radius, speed, baseAttackDamage(player) * damageMultiplier, level));
        player.serverLevel().playSound(
                null,
                player.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                0.65F,
                0.82F - 0.05F * level
        );
    }

    /**
     * Advance order: bells, waves, flying swords, shockwaves, hundred swords, finishers. Each
     * removeIf ticks every record in its list once and drops the finished ones, so all damage from
     * one list lands before the next list moves.
     */
    public static void tick() {
        tickGoldenBells();
        SWORD_WAVES.removeIf(SwordWave::tickAndShouldRemove);
        FLYING_SWORDS.removeIf(FlyingSword::tickAndShouldRemove);
        SHOCKWAVES.removeIf(Shockwave::tickAndShouldRemove);
        HUNDRED_SWORDS.removeIf(HundredSword::tickAndShouldRemove);
        HUNDRED_SWORD_FINISHERS.removeIf(HundredSwordFinisher::tickAndShouldRemove);
    }

    /**
     * Empties all records, cooldowns and bells and resets the reflection guard, so afterwards
     * every player starts ready on every skill.
     */
    public static void clear() {
        SWORD_WAVES.clear();
        FLYING_SWORDS.clear();
        SHOCKWAVES.clear();
        LAST_DIAGONAL.clear();
        LAST_VERTICAL.clear();
        LAST_CROSS.clear();
        LAST_TWIN.clear();
        LAST_MOON.clear();
        LAST_RIFT.clear();
        LAST_FLYING.clear();
        LAST_SHOCKWAVE.clear();
        LAST_GOLDEN_BELL.clear();
        LAST_HUNDRED_SWORD_TOME.clear();
        ACTIVE_GOLDEN_BELLS.clear();
        HUNDRED_SWORDS.clear();
        HUNDRED_SWORD_FINISHERS.clear();
        REFLECTING_GOLDEN_BELL = false;
    }

    /**
     * One moving wave. hit stores the UUIDs already damaged, so each entity is hurt at most once
     * per wave, and maxHits caps the total. variant is the wave style, and slashSign mirrors the
     * blade tilt.
     */
    private static final class SwordWave {
        private final ServerPlayer owner;
        private Vec3 position;
        private final Vec3 velocity;
        private int life;
        private final float damage;
        private final double radius;
        private final int maxHits;
        private final int level;
        private final int variant;
        private final int slashSign;
        private int age;
        private final Set<UUID> hit = new HashSet<>();

        private SwordWave(ServerPlayer owner, Vec3 position, Vec3 velocity, int life, float damage, double radius, int maxHits, int level, int slashSign, int variant) {
            this.owner = owner;
            this.position = position;
            this.velocity = velocity;
            this.life = life;
            this.damage = damage;
            this.radius = radius;
            this.maxHits = maxHits;
            this.level = level;
            this.variant = variant;
            this.slashSign = slashSign;
        }

        /**
         * Each tick ends the wave if its life is spent or its owner is gone. Otherwise it traces
         * from position to the next step, stops on any block collider, and damages entities inside
         * the wave shape at the new position. A wave created with life N moves N times and is
         * removed on the following call.
         */
        private boolean tickAndShouldRemove() {
            if (life-- <= 0 || owner.isRemoved() || !owner.isAlive()) {
                return true;
            }
            age++;

            ServerLevel level = owner.serverLevel();
            Vec3 nextPosition = position.add(velocity);
            BlockHitResult blockHit = level.clip(new ClipContext(
                    position,
                    nextPosition,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    owner
            ));
            // Any solid block on the step ends the wave at the hit point with particles, an impact
            // payload and a sound; entities on that step are not checked.
            if (blockHit.getType() != HitResult.Type.MISS) {
                spawnWaveBurst(level, blockHit.getLocation());
                sendSlashImpact(level, blockHit.getLocation(), velocity.normalize(), variant, this.level);
                level.playSound(null, blockHit.getLocation().x, blockHit.getLocation().y, blockHit.getLocation().z,
                        SoundEvents.TRIDENT_HIT_GROUND, SoundSource.PLAYERS, 0.52F, 1.35F + 0.06F * this.level);
                return true;
            }
            // The coarse box must enclose the largest cross-section, which reaches roughly 4 to 5
            // × radius from the centre, so it is padded by about 5 × radius. The default style at
            // level 2 gives 1.10 × 5.2 = 5.72 blocks.
            double searchRadius = switch (variant) {
                case 1 -> radius * 5.0;
                case 4 -> radius * 5.5;
                case 5 -> radius * 5.0;
                default -> radius * (4.8 + 0.2 * this.level);
            };
            AABB area = new AABB(
                    Math.min(position.x, nextPosition.x) - searchRadius,
                    Math.min(position.y, nextPosition.y) - searchRadius,
                    Math.min(position.z, nextPosition.z) - searchRadius,
                    Math.max(position.x, nextPosition.x) + searchRadius,
                    Math.max(position.y, nextPosition.y) + searchRadius,
                    Math.max(position.z, nextPosition.z) + searchRadius
            );
            // Trail particles appear every other tick, plus one end rod every fourth tick; the
            // particle type follows the style.
            if ((age & 1) == 0) {
                if (variant == 5) {
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                            nextPosition.x, nextPosition.y, nextPosition.z,
                            3 + this.level, radius * 0.22, radius * 0.20, radius * 0.22, 0.01);
                } else if (variant == 4) {
                    level.sendParticles(ParticleTypes.END_ROD,
                            nextPosition.x, nextPosition.y, nextPosition.z,
                            2 + this.level, radius * 0.18, radius * 0.12, radius * 0.18, 0.006);
                } else {
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                            nextPosition.x, nextPosition.y, nextPosition.z,
                            2 + this.level, radius * 0.20, radius * 0.15, radius * 0.20, 0.015);
                }
                if ((age % 4) == 0) {
                    level.sendParticles(ParticleTypes.END_ROD, nextPosition.x, nextPosition.y, nextPosition.z, 1,
                            radius * 0.08, radius * 0.08, radius * 0.08, 0.002);
                }
            }

            // The filter keeps living, non-owner, non-allied entities not yet hit that lie inside
            // the exact wave shape, tested at the new position along the wave's direction.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                    entity -> entity != owner && entity.isAlive() && !owner.isAlliedTo(entity) && !hit.contains(entity.getUUID()) && isInsideWave(entity, nextPosition, velocity.normalize(), radius, this.level, slashSign, variant))) {
                // Checked before each hit, so the wave never passes maxHits over its whole life,
                // even across ticks.
                if (hit.size() >= maxHits) {
                    break;
                }
                hit.add(target.getUUID());
                SkillDamage.hurt(owner, target, damage);
                // Knockback follows the wave's horizontal direction with a slight lift, and both
                // grow with level.
                Vec3 push = velocity.normalize().scale(0.22 + 0.08 * this.level);
                target.push(push.x, 0.06 + 0.03 * this.level, push.z);
                level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 8, 0.3, 0.3, 0.3, 0.12);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), 5 + this.level * 2, 0.22, 0.28, 0.22, 0.06);
                level.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.58F, variant == 1 ? 1.05F : 1.28F);
                level.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.24F, 1.50F + 0.08F * this.level);
                sendSlashImpact(level, target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), velocity.normalize(), variant, this.level);
            }

            position = nextPosition;
            // A wave that has used all its hits is removed at once instead of flying on.
            return hit.size() >= maxHits;
        }

        /**
         * Exact hit test in a frame around the wave's direction, using a point 72% up the target.
         * First, the target must lie within a depth of 1.85 plus half its width in front of or
         * behind the wave centre. Then each style has its own cross-section in the right/up plane;
         * styles other than 1, 4 and 5 use the tilted blade at the end.
         */
        private static boolean isInsideWave(LivingEntity target, Vec3 origin, Vec3 direction, double radius, int level, int slashSign, int variant) {
            Vec3 right = rightOf(direction);
            Vec3 up = right.cross(direction).normalize();
            Vec3 targetPoint = target.position().add(0.0, target.getBbHeight() * 0.72, 0.0);
            Vec3 relative = targetPoint.subtract(origin);
            double forward = relative.x * direction.x + relative.y * direction.y + relative.z * direction.z;
            if (Math.abs(forward) > 1.85 + target.getBbWidth() * 0.5) {
                return false;
            }

            // Style 4 is a crescent. side is divided by the half-span radius × (3.85 + 0.16 ×
            // level) and may reach 1.12. The arc's height is 0.90 × radius × (1 − n²), highest in
            // the middle and zero at the tips, and the target must lie within radius × 0.72 plus a
            // third of its own height of that arc.
            if (variant == 4) {
                double side = relative.dot(right);
                double vertical = relative.dot(up);
                double normalized = side / Math.max(0.001, radius * (3.85 + level * 0.16));
                if (Math.abs(normalized) > 1.12) {
                    return false;
                }
                double crescent = radius * 0.90 * (1.0 - normalized * normalized);
                return Math.abs(vertical - crescent) <= radius * 0.72 + target.getBbHeight() * 0.32;
            }

            // Style 5 is a tall, narrow rectangle: half-height radius × (3.65 + 0.18 × level) and
            // half-width radius × 0.50, each widened by the target's size.
            if (variant == 5) {
                double vertical = relative.dot(up);
                double side = relative.dot(right);
                return Math.abs(vertical) <= radius * (3.65 + level * 0.18) + target.getBbHeight() * 0.50
                        && Math.abs(side) <= radius * 0.50 + target.getBbWidth() * 0.68;
            }

            // Style 1 is a vertical blade. t maps height across the blade from 0 at the bottom to
            // 1 at the top, and thickness follows sin(πt)^0.58, thickest in the middle and floored
            // at 5%. The centre line moves sideways from one side at the bottom to the other at
            // the top, by up to radius × (0.30 + 0.04 × level) × 0.70, which gives the blade a
            // slight lean.
            if (variant == 1) {
                double y = relative.x * up.x + relative.y * up.y + relative.z * up.z;
                double side = relative.x * right.x + relative.y * right.y + relative.z * right.z;
                double halfHeight = radius * (4.20 + level * 0.10);
                if (Math.abs(y) > halfHeight + target.getBbHeight() * 0.50) {
                    return false;
                }
                double t = Math.max(0.0, Math.min(1.0, (y + halfHeight) / (2.0 * halfHeight)));
                double sweep = Math.max(0.05, Math.pow(Math.sin(Math.PI * t), 0.58));
                double bend = radius * (0.30 + 0.04 * level) * Math.sin(Math.PI * (t - 0.5)) * 0.70;
                return Math.abs(side - bend) <= radius * (0.36 + level * 0.032) * sweep + target.getBbWidth() * 0.62;
            }

            // Default blade: the right/up frame is rotated about the travel direction by 38° for
            // style 2, 18° for style 3 and 11° otherwise, and slashSign picks the sense of
            // rotation. side is measured along the tilted blade and vertical across it.
            double slashAngle = Math.toRadians((variant == 2 ? 38.0 : variant == 3 ? 18.0 : 11.0) * slashSign);
            double cos = Math.cos(slashAngle);
            double sin = Math.sin(slashAngle);
            Vec3 slashRight = right.scale(cos).add(up.scale(sin));
            Vec3 slashUp = right.scale(-sin).add(up.scale(cos));
            double side = relative.x * slashRight.x + relative.y * slashRight.y + relative.z * slashRight.z;
            double vertical = relative.x * slashUp.x + relative.y * slashUp.y + relative.z * slashUp.z;
            // The blade's half-length is radius × (4.30 + 0.16 × level) plus half the target's
            // width.
            if (Math.abs(side) > radius * (4.30 + level * 0.16) + target.getBbWidth() * 0.5) {
                return false;
            }
            // Thickness allowance example: at level 3 with radius 1.35 and a 0.6 × 1.8 target,
            // 1.35 × 0.32 = 0.432 plus max(0.30, 0.324) gives about 0.76 blocks on either side of
            // the blade.
            double bladeWidth = radius * (0.20 + level * 0.04) + Math.max(target.getBbWidth() * 0.5, target.getBbHeight() * 0.18);
            return Math.abs(vertical) <= bladeWidth;
        }
    }

    /**
     * One flying sword. It waits delay ticks at its start without moving or colliding, then flies
     * for up to life ticks. It is removed on its first block or entity contact. formationVariant
     * is the formation style and chooses the launch sounds.
     */
    private static final class FlyingSword {
        private final ServerPlayer owner;
        private Vec3 position;
        private final Vec3 velocity;
        private int life;
        private int delay;
        private final float damage;
        private final int level;
        private final int variant;
        private final int index;
        private final int formationVariant;
        private boolean launchSoundPlayed;

        private FlyingSword(ServerPlayer owner, Vec3 position, Vec3 velocity, int life, int delay, float damage, int level, int variant, int index, int formationVariant) {
            this.owner = owner;
            this.position = position;
            this.velocity = velocity;
            this.life = life;
            this.delay = delay;
            this.damage = damage;
            this.level = level;
            this.variant = variant;
            this.index = index;
            this.formationVariant = formationVariant;
        }

        /**
         * The owner check runs even during the delay, so an owner who is removed or dead cancels
         * waiting swords. The delay branch returns before life is touched, so life counts only
         * flight ticks.
         */
        private boolean tickAndShouldRemove() {
            if (owner.isRemoved() || !owner.isAlive()) {
                return true;
            }
            if (delay > 0) {
                delay--;
                // Wing formation swords whose index is a multiple of 12 play a charge sound 9
                // ticks before release.
                if (formationVariant == 1 && delay == 9 && index % 12 == 0) {
                    ServerLevel wingLevel = owner.serverLevel();
                    wingLevel.playSound(null, owner.blockPosition(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.42F, variant == 2 ? 0.78F : variant == 1 ? 1.32F : 1.05F);
                    wingLevel.playSound(null, owner.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.10F, 1.72F);
                }
                if (delay == 0) {
                    playLaunchSound();
                }
                return false;
            }
            // Covers a sword created with no delay, whose launch sound the delay branch never
            // played.
            if (!launchSoundPlayed) {
                playLaunchSound();
            }
            if (life-- <= 0) {
                return true;
            }

            ServerLevel level = owner.serverLevel();
            Vec3 nextPosition = position.add(velocity);
            BlockHitResult blockHit = level.clip(new ClipContext(
                    position,
                    nextPosition,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    owner
            ));
            // A block hit bursts at the hit point and splashes 20% of the sword's damage around
            // it.
            if (blockHit.getType() != HitResult.Type.MISS) {
                spawnFlyingBurst(level, blockHit.getLocation(), variant);
                spawnSwordArrayExplosion(level, owner, blockHit.getLocation(), variant, null, damage * 0.20F, index);
                return true;
            }
            // An entity counts as hit when its mid-height point lies within hitRadius + 0.45 ×
            // width of this tick's path segment. Level 2 with a 0.6-wide target gives 0.67 + 0.27
            // = 0.94 blocks.
            double hitRadius = 0.55 + this.level * 0.06;
            AABB area = new AABB(
                    Math.min(position.x, nextPosition.x) - hitRadius,
                    Math.min(position.y, nextPosition.y) - hitRadius,
                    Math.min(position.z, nextPosition.z) - hitRadius,
                    Math.max(position.x, nextPosition.x) + hitRadius,
                    Math.max(position.y, nextPosition.y) + hitRadius,
                    Math.max(position.z, nextPosition.z) + hitRadius
            );
            List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, area,
                    entity -> entity != owner && entity.isAlive() && !owner.isAlliedTo(entity)
                            && distanceToSegmentSqr(entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0), position, nextPosition) <= (hitRadius + entity.getBbWidth() * 0.45) * (hitRadius + entity.getBbWidth() * 0.45));
            if (!entities.isEmpty()) {
                // Only the first entity of the query is damaged directly. Others near the point
                // take splash from the explosion, which gives the direct target no splash damage
                // but still pushes it.
                LivingEntity target = entities.get(0);
                SkillDamage.hurt(owner, target, damage);
                Vec3 push = velocity.normalize().scale(0.18 + 0.04 * this.level);
                target.push(push.x, 0.04, push.z);
                Vec3 point = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
                spawnFlyingBurst(level, point, variant);
                spawnSwordArrayExplosion(level, owner, point, variant, target, damage * 0.20F, index);
                level.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.55F, 1.30F + 0.08F * this.level);
                return true;
            }

            position = nextPosition;
            return false;
        }

        /**
         * Marks the sound as played even when this sword stays silent, so it is not retried. Only
         * one sword in 6 by index plays, or one in 12 for the lock formation. Lock chimes rise in
         * pitch with each ring of 12.
         */
        private void playLaunchSound() {
            launchSoundPlayed = true;
            boolean shouldPlay = formationVariant == 3 ? (index % 12 == 0) : (index % 6 == 0);
            if (!shouldPlay) {
                return;
            }
            ServerLevel level = owner.serverLevel();
            float pitch = variant == 2 ? 0.82F : variant == 1 ? 1.32F : 1.05F;
            level.playSound(null, owner.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.48F, pitch + 0.03F * this.level);
            level.playSound(null, owner.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.38F, 1.25F + 0.06F * this.level);
            if (formationVariant == 3) {
                level.playSound(null, owner.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.35F, 1.65F + 0.08F * (index / 12));
            }
        }
    }

    /**
     * One sword of the hundred sword tome. It follows the same wait-then-fly cycle as FlyingSword,
     * with a fixed 0.46 hit radius, a 30% splash on impact and no level.
     */
    private static final class HundredSword {
        private final ServerPlayer owner;
        private Vec3 position;
        private final Vec3 velocity;
        private int life;
        private int delay;
        private final float damage;
        private final int style;
        private final int index;
        private boolean launchSoundPlayed;

        private HundredSword(ServerPlayer owner, Vec3 position, Vec3 velocity, int life, int delay, float damage, int style, int index) {
            this.owner = owner;
            this.position = position;
            this.velocity = velocity;
            this.life = life;
            this.delay = delay;
            this.damage = damage;
            this.style = style;
            this.index = index;
        }

        /**
         * Same order as FlyingSword: an owner who is removed or dead cancels the sword, the delay
         * holds it in place, and then life counts flight ticks.
         */
        private boolean tickAndShouldRemove() {
            if (owner.isRemoved() || !owner.isAlive()) {
                return true;
            }
            if (delay > 0) {
                delay--;
                if (delay == 0) {
                    playLaunchSound();
                }
                return false;
            }
            if (!launchSoundPlayed) {
                playLaunchSound();
            }
            if (life-- <= 0) {
                return true;
            }
            ServerLevel level = owner.serverLevel();
            Vec3 nextPosition = position.add(velocity);
            BlockHitResult blockHit = level.clip(new ClipContext(position, nextPosition, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (blockHit.getType() != HitResult.Type.MISS) {
                spawnHundredSwordExplosion(level, owner, blockHit.getLocation(), style, null, damage * 0.30F, index);
                return true;
            }
            double hitRadius = 0.46;
            AABB area = new AABB(
                    Math.min(position.x, nextPosition.x) - hitRadius,
                    Math.min(position.y, nextPosition.y) - hitRadius,
                    Math.min(position.z, nextPosition.z) - hitRadius,
                    Math.max(position.x, nextPosition.x) + hitRadius,
                    Math.max(position.y, nextPosition.y) + hitRadius,
                    Math.max(position.z, nextPosition.z) + hitRadius
            );
            // An entity counts as hit when its mid-height point lies within 0.46 + 0.42 × width of
            // this tick's path; a 0.6-wide target gives about 0.71 blocks.
            List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, area,
                    entity -> entity != owner && entity.isAlive() && !owner.isAlliedTo(entity)
                            && distanceToSegmentSqr(entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0), position, nextPosition) <= (hitRadius + entity.getBbWidth() * 0.42) * (hitRadius + entity.getBbWidth() * 0.42));
            if (!entities.isEmpty()) {
                LivingEntity target = entities.get(0);
                SkillDamage.hurt(owner, target, damage);
                Vec3 point = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
                spawnHundredSwordExplosion(level, owner, point, style, target, damage * 0.30F, index);
                return true;
            }
            position = nextPosition;
            return false;
        }

        /**
         * Only slots 0, 10, 20 and so on up to 90 play, giving ten launch sounds for the hundred
         * swords.
         */
        private void playLaunchSound() {
            launchSoundPlayed = true;
            if (index % 10 != 0) {
                return;
            }
            ServerLevel level = owner.serverLevel();
            float pitch = switch (style) {
                case 1 -> 0.72F;
                case 2 -> 1.52F;
                case 3 -> 0.95F;
                default -> 1.18F;
            };
            level.playSound(null, owner.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.62F, pitch);
            level.playSound(null, owner.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.46F, pitch + 0.16F);
            if (style == 1) {
                level.playSound(null, owner.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.18F, 0.72F);
            } else if (style == 3) {
                level.playSound(null, owner.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.13F, 1.72F);
            }
        }
    }

    /**
     * Sends an impact visual to clients within 80 blocks, carrying the wave direction, style and
     * level.
     */
    private static void sendSlashImpact(ServerLevel level, Vec3 position, Vec3 direction, int variant, int skillLevel) {
        PacketDistributor.sendToPlayersNear(
                level,
                null,
                position.x,
                position.y,
                position.z,
                80.0,
                new SlashImpactVisualPayload(position.x, position.y, position.z, direction.x, direction.y, direction.z, variant, skillLevel)
        );
    }

    /**
     * Splash for a flying sword impact. Entities whose mid-height lies within 1.45 of the point
     * take max(0.65, splashDamage) and are pushed away. skipped is the directly hit entity: it
     * takes no splash but gets a lighter push. A 1.6-damage sword splashes 0.32, which is floored
     * to 0.65. Sounds play only when the sequence number is a multiple of 3.
     */
    private static void spawnSwordArrayExplosion(ServerLevel level, ServerPlayer owner, Vec3 position, int variant, LivingEntity skipped, float splashDamage, int sequence) {
        double radius = 1.45;
        AABB area = new AABB(
                position.x - radius,
                position.y - radius,
                position.z - radius,
                position.x + radius,
                position.y + radius,
                position.z + radius
        );
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != owner && entity != skipped && entity.isAlive() && !owner.isAlliedTo(entity))) {
            Vec3 point = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
            if (point.distanceToSqr(position) <= radius * radius) {
                SkillDamage.hurt(owner, entity, Math.max(0.65F, splashDamage));
                pushFromBurst(entity, position, 0.22, 0.08);
            }
        }
        if (skipped != null) {
            pushFromBurst(skipped, position, 0.18, 0.06);
        }

        level.sendParticles(ParticleTypes.FLASH, position.x, position.y, position.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION, position.x, position.y, position.z, 2, 0.12, 0.12, 0.12, 0.0);
        level.sendParticles(ParticleTypes.CRIT, position.x, position.y, position.z, 14, 0.34, 0.34, 0.34, 0.18);
        if (variant == 2) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, position.x, position.y, position.z, 12, 0.34, 0.34, 0.34, 0.05);
        } else if (variant == 1) {
            level.sendParticles(ParticleTypes.ENCHANT, position.x, position.y, position.z, 14, 0.34, 0.34, 0.34, 0.10);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y, position.z, 8, 0.24, 0.24, 0.24, 0.08);
        } else {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y, position.z, 16, 0.34, 0.34, 0.34, 0.11);
            level.sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z, 6, 0.22, 0.22, 0.22, 0.04);
        }
        if (sequence % 3 == 0) {
            level.playSound(null, position.x, position.y, position.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.30F, 1.52F);
            level.playSound(null, position.x, position.y, position.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.18F, 1.62F);
        }
    }

    /**
     * Same pattern as spawnSwordArrayExplosion, with a 1.70 radius, a damage floor of 1.0 and
     * stronger pushes. The particles follow the tome style, and sounds play for every third sword
     * index.
     */
    private static void spawnHundredSwordExplosion(ServerLevel level, ServerPlayer owner, Vec3 position, int style, LivingEntity skipped, float splashDamage, int index) {
        double radius = 1.70;
        AABB area = new AABB(position.x - radius, position.y - radius, position.z - radius, position.x + radius, position.y + radius, position.z + radius);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != owner && entity != skipped && entity.isAlive() && !owner.isAlliedTo(entity))) {
            Vec3 point = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
            if (point.distanceToSqr(position) <= radius * radius) {
                SkillDamage.hurt(owner, entity, Math.max(1.0F, splashDamage));
                pushFromBurst(entity, position, 0.30, 0.11);
            }
        }
        if (skipped != null) {
            pushFromBurst(skipped, position, 0.24, 0.09);
        }
        level.sendParticles(ParticleTypes.FLASH, position.x, position.y, position.z, 2, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION, position.x, position.y, position.z, 4, 0.16, 0.16, 0.16, 0.0);
        level.sendParticles(ParticleTypes.CRIT, position.x, position.y, position.z, 44, 0.46, 0.46, 0.46, 0.22);
        if (style == 1) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, position.x, position.y, position.z, 36, 0.42, 0.42, 0.42, 0.06);
            level.sendParticles(ParticleTypes.PORTAL, position.x, position.y, position.z, 20, 0.30, 0.30, 0.30, 0.15);
        } else if (style == 2) {
            level.sendParticles(ParticleTypes.ENCHANT, position.x, position.y, position.z, 40, 0.44, 0.38, 0.44, 0.12);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y, position.z, 20, 0.30, 0.30, 0.30, 0.10);
        } else if (style == 3) {
            level.sendParticles(ParticleTypes.FLAME, position.x, position.y, position.z, 26, 0.38, 0.38, 0.38, 0.08);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y, position.z, 30, 0.38, 0.38, 0.38, 0.13);
        } else {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y, position.z, 36, 0.40, 0.40, 0.40, 0.13);
            level.sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z, 20, 0.28, 0.28, 0.28, 0.05);
        }
        if (index % 3 == 0) {
            float pitch = style == 1 ? 0.78F : style == 2 ? 1.42F : 1.12F;
            level.playSound(null, position.x, position.y, position.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.46F, pitch);
            level.playSound(null, position.x, position.y, position.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.28F, pitch + 0.20F);
        }
    }

    /**
     * Pushes horizontally away from the burst with a fixed upward part. A target straight above or
     * below the point has no horizontal offset, so +Z is used to avoid normalizing a zero vector.
     */
    private static void pushFromBurst(LivingEntity target, Vec3 position, double horizontalStrength, double upward) {
        Vec3 away = target.position().subtract(position);
        Vec3 horizontal = new Vec3(away.x, 0.0, away.z);
        if (horizontal.lengthSqr() < 0.00001) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 push = horizontal.normalize().scale(horizontalStrength);
        target.push(push.x, upward, push.z);
    }

    /**
     * Final strike of the tome, in three phases: wait delay ticks, then a 52-tick charge with a
     * descending particle column over the target, then one impact and removal. With the 112-tick
     * delay set at the cast, the impact lands on the 165th tick() call after the cast. charge
     * starts at −1, so it stays inactive until the delay ends.
     */
    private static final class HundredSwordFinisher {
        private final ServerPlayer owner;
        private final Vec3 start;
        private final Vec3 direction;
        private final Vec3 target;
        private final int style;
        private final float damage;
        private int delay;
        private int charge = -1;

        private HundredSwordFinisher(ServerPlayer owner, Vec3 start, Vec3 direction, Vec3 target, int style, int delay, float damage) {
            this.owner = owner;
            this.start = start;
            this.direction = direction;
            this.target = target;
            this.style = style;
            this.delay = delay;
            this.damage = damage;
        }

        private boolean tickAndShouldRemove() {
            if (owner.isRemoved() || !owner.isAlive()) {
                return true;
            }
            ServerLevel level = owner.serverLevel();
            if (delay > 0) {
                delay--;
                // When the wait ends, the charge starts and clients within 128 blocks get the
                // finisher visual, with the final flag true and a 58-tick duration.
                if (delay == 0) {
                    charge = 52;
                    PacketDistributor.sendToPlayersNear(level, null, start.x, start.y, start.z, 128.0,
                            new HundredSwordVisualPayload(start.x, start.y, start.z, direction.x, direction.y, direction.z, target.x, target.y, target.z, style, 58, true));
                    level.playSound(null, owner.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.86F, style == 1 ? 0.55F : style == 2 ? 1.48F : 0.92F);
                    level.playSound(null, owner.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.22F, style == 1 ? 0.62F : 1.32F);
                }
                return false;
            }
            if (charge > 0) {
                charge--;
                if ((charge & 3) == 0) {
                    // Every 4 charge ticks the column is drawn, at about 11.8 blocks above the
                    // target at charge 48 and down to 3.5 blocks at charge 0.
                    double y = target.y + 3.5 + (charge / 52.0) * 9.0;
                    level.sendParticles(style == 1 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD, target.x, y, target.z, 6, 0.28, 0.6, 0.28, 0.02);
                }
                // Thunder plays when 12 charge ticks remain.
                if (charge == 12) {
                    level.playSound(null, target.x, target.y, target.z, SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 0.44F, style == 1 ? 0.60F : 0.92F);
                }
                return false;
            }
            spawnHundredSwordFinisherImpact(level, owner, target, style, damage);
            return true;
        }
    }

    /**
     * Damage falls from 100% at the centre to 58% at 4.6 blocks and is floored at 8, and knockback
     * also falls with distance. With 30 damage, an entity 2.3 blocks away takes 30 × (0.58 + 0.21)
     * = 23.7 and a push of 0.72 × 0.75 = 0.54.
     */
    private static void spawnHundredSwordFinisherImpact(ServerLevel level, ServerPlayer owner, Vec3 center, int style, float damage) {
        double radius = 4.60;
        AABB area = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != owner && entity.isAlive() && !owner.isAlliedTo(entity))) {
            Vec3 point = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
            double distance = Math.sqrt(point.distanceToSqr(center));
            if (distance <= radius) {
                float burstDamage = (float) (damage * (0.58 + 0.42 * (1.0 - distance / radius)));
                SkillDamage.hurt(owner, entity, Math.max(8.0F, burstDamage));
                pushFromBurst(entity, center, 0.72 * (1.0 - distance / radius + 0.25), 0.24);
            }
        }
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 0.25, center.z, 3, 0.30, 0.20, 0.30, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.25, center.z, 7, 0.75, 0.28, 0.75, 0.0);
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y + 0.30, center.z, 56, 1.55, 0.48, 1.55, 0.32);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y + 0.30, center.z, 46, 1.45, 0.42, 1.45, 0.18);
        if (style == 1) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y + 0.40, center.z, 52, 1.60, 0.55, 1.60, 0.10);
        } else if (style == 2) {
            level.sendParticles(ParticleTypes.ENCHANT, center.x, center.y + 0.40, center.z, 54, 1.60, 0.55, 1.60, 0.18);
        } else if (style == 3) {
            level.sendParticles(ParticleTypes.FLAME, center.x, center.y + 0.35, center.z, 38, 1.35, 0.40, 1.35, 0.12);
        } else {
            level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 0.40, center.z, 32, 1.35, 0.45, 1.35, 0.08);
        }
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.0F, style == 1 ? 0.56F : 0.78F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.82F, style == 2 ? 1.28F : 0.82F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.55F, 0.60F);
    }

    /**
     * Squared distance from a point to the segment from start to end. The projection parameter t
     * is clamped to 0 to 1, so points beyond either end measure to that endpoint, and a segment of
     * near-zero length measures to start. Point (1, 1, 0) against (0, 0, 0) to (2, 0, 0) gives t =
     * 0.5, closest point (1, 0, 0) and result 1.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 delta = end.subtract(start);
        double lengthSq = delta.lengthSqr();
        if (lengthSq < 0.0000001) {
            return point.subtract(start).lengthSqr();
        }
        Vec3 fromStart = point.subtract(start);
        double t = Math.max(0.0, Math.min(1.0, (fromStart.x * delta.x + fromStart.y * delta.y + fromStart.z * delta.z) / lengthSq));
        Vec3 closest = start.add(delta.scale(t));
        return point.subtract(closest).lengthSqr();
    }

    /**
     * Small burst at a sword's visual position; the particle type and count follow the variant.
     */
    private static void spawnFormationSpark(ServerLevel level, Vec3 position, int variant) {
        if (variant == 2) {
            level.sendParticles(ParticleTypes.PORTAL, position.x, position.y, position.z, 3, 0.08, 0.08, 0.08, 0.01);
        } else if (variant == 1) {
            level.sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z, 3, 0.06, 0.06, 0.06, 0.01);
        } else {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y, position.z, 4, 0.07, 0.07, 0.07, 0.015);
        }
    }

    private static void spawnWaveBurst(ServerLevel level, Vec3 position) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y, position.z, 7, 0.14, 0.14, 0.14, 0.05);
    }

    /**
     * Impact particles for a flying sword, chosen by variant.
     */
    private static void spawnFlyingBurst(ServerLevel level, Vec3 position, int variant) {
        if (variant == 2) {
            level.sendParticles(ParticleTypes.PORTAL, position.x, position.y, position.z, 10, 0.22, 0.22, 0.22, 0.10);
        } else if (variant == 1) {
            level.sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z, 7, 0.16, 0.16, 0.16, 0.05);
        } else {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y, position.z, 9, 0.18, 0.18, 0.18, 0.07);
        }
    }

    /**
     * Expanding ground ring. Each tick its radius grows by speed, and it damages entities whose
     * horizontal distance from the centre falls in the band the ring swept this tick, widened by
     * each entity's half-width. hit stops an entity from being struck twice.
     */
    private static final class Shockwave {
        private final ServerPlayer owner;
        private final Vec3 center;
        private final double maxRadius;
        private final double speed;
        private final float damage;
        private final int level;
        private final Set<UUID> hit = new HashSet<>();
        private double radius = 0.0;

        private Shockwave(ServerPlayer owner, Vec3 center, double maxRadius, double speed, float damage, int level) {
            this.owner = owner;
            this.center = center;
            this.maxRadius = maxRadius;
            this.speed = speed;
            this.damage = damage;
            this.level = level;
        }

        private boolean tickAndShouldRemove() {
            if (owner.isRemoved() || !owner.isAlive()) {
                return true;
            }

            ServerLevel level = owner.serverLevel();
            // The band runs from previousRadius − halfWidth to radius + halfWidth, so consecutive
            // bands overlap and an entity standing still falls inside one of them.
            double previousRadius = radius;
            radius += speed;
            // The box spans 2 blocks below to 3 above the centre, so only entities near the cast
            // height are tested.
            AABB area = new AABB(
                    center.x - radius,
                    center.y - 2.0,
                    center.z - radius,
                    center.x + radius,
                    center.y + 3.0,
                    center.z + radius
            );

            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                    entity -> entity != owner && entity.isAlive() && !hit.contains(entity.getUUID()) && !owner.isAlliedTo(entity))) {
                double dx = target.getX() - center.x;
                double dz = target.getZ() - center.z;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // halfWidth is 0.8 × width, at least 0.8. For a 0.6-wide target with
                // previousRadius 1.6 and radius 2.4, any horizontal distance above 0.8 and up to
                // 3.2 is hit.
                double halfWidth = Math.max(0.8, target.getBbWidth() * 0.8);
                if (distance > previousRadius - halfWidth && distance <= radius + halfWidth) {
                    hit.add(target.getUUID());
                    SkillDamage.hurt(owner, target, damage);
                    // An entity exactly at the centre gets only the upward push.
                    double nx = distance > 0.0001 ? dx / distance : 0.0;
                    double nz = distance > 0.0001 ? dz / distance : 0.0;
                    double push = 0.55 + 0.20 * this.level;
                    target.push(nx * push, 0.16 + 0.06 * this.level, nz * push);
                }
            }

            // The particle count grows with the ring, 7 per block of radius and at least 10.
            int segments = Math.max(10, (int) (radius * 7.0));
            for (int i = 0; i < segments; i++) {
                double angle = Math.PI * 2.0 * i / segments;
                level.sendParticles(
                        ParticleTypes.CLOUD,
                        center.x + Math.cos(angle) * radius,
                        center.y + 0.06,
                        center.z + Math.sin(angle) * radius,
                        1,
                        0.02,
                        0.02,
                        0.02,
                        0.01
                );
            }
            // The tick that reaches maxRadius still hits before removal: level 2 grows 0.8 per
            // tick and ends on its 8th tick at 6.4.
            return radius >= maxRadius;
        }
    }
}
