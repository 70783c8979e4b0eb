/*
 * Runs server-side weapon skills. Attack hooks read skill enchantment levels from the held item
 * and cast the selected slash technique, a flying-sword formation and a shockwave. Separate entry
 * points cast a damage-reducing bell, a ground wave and a hundred-sword volley. Each cast builds a
 * small projectile object, appends it to a static list, sends a visual payload to nearby players
 * and plays sounds; tick() then advances every list once per call and drops entries whose
 * tickAndShouldRemove returns true. Per-player state lives in static maps keyed by UUID (last-use
 * game times, selected technique, slash combo, active bells); handleIncomingDamage must receive
 * damage events for the bell to work, and clear() empties all of this state.
 */
package tw.solnerel.weaponarts.combat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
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
import tw.solnerel.weaponarts.network.GetsugaVisualPayload;
import tw.solnerel.weaponarts.network.GoldenBellVisualPayload;
import tw.solnerel.weaponarts.network.HundredSwordVisualPayload;
import tw.solnerel.weaponarts.network.SlashImpactVisualPayload;
import tw.solnerel.weaponarts.network.SwordWaveVisualPayload;

public final class WeaponSkillManager {
    /**
     * Cooldowns and the combo window are in level game-time ticks. cooldownReady compares the
     * current game time minus a stored last use against these, so FLYING_SWORD_COOLDOWN 80 allows
     * one formation every 80 ticks per player. COMBO_WINDOW_TICKS is the largest gap between two
     * casts of the same technique that still advances the combo stage in triggerSelectedSlash.
     */
    private static final int DIAGONAL_WAVE_COOLDOWN = 10;
    private static final int VERTICAL_WAVE_COOLDOWN = 10;
    private static final int CROSS_SLASH_COOLDOWN = 14;
    private static final int TWIN_SLASH_COOLDOWN = 12;
    private static final int MOON_SLASH_COOLDOWN = 18;
    private static final int RIFT_SLASH_COOLDOWN = 28;
    private static final int FLYING_SWORD_COOLDOWN = 80;
    private static final int SHOCKWAVE_COOLDOWN = 20;
    private static final int COMBO_WINDOW_TICKS = 22;
    /**
     * Indexed by technique number 0 to 5, in the same order as the slash level arrays built in
     * tryTriggerFromAttack and cycleTechnique. The index chosen there is used here directly, so
     * adding or reordering a technique means changing all three together.
     */
    private static final String[] TECHNIQUE_TRANSLATION_KEYS = {
            "enchantment.weaponarts.sword_wave",
            "enchantment.weaponarts.vertical_wave",
            "enchantment.weaponarts.cross_slash",
            "enchantment.weaponarts.twin_slash",
            "enchantment.weaponarts.moon_slash",
            "enchantment.weaponarts.rift_slash"
    };

    /**
     * Per-level tables, read with a level already capped to 3 and checked to be above 0, so index
     * 0 is filler that callers don't reach. A level 2 bell protects for 80 ticks, and the next use
     * is allowed 200 ticks after activation: the cooldown counts from the moment of casting and
     * includes the active time.
     */
    private static final int[] GOLDEN_BELL_DURATION = {0, 60, 80, 100};
    private static final int[] GOLDEN_BELL_COOLDOWN = {0, 240, 200, 160};
    private static final int[] GETSUGA_COOLDOWN = {0, 200, 170, 140};
    private static final int HUNDRED_SWORD_TOME_COOLDOWN = 500;

    /**
     * Live projectiles of each kind. Spawn methods append to these lists and tick() runs removeIf
     * over them, so each entry's tickAndShouldRemove runs once per tick() call and decides its own
     * removal.
     */
    private static final List<SwordWave> SWORD_WAVES = new ArrayList<>();
    private static final List<FlyingSword> FLYING_SWORDS = new ArrayList<>();
    private static final List<Shockwave> SHOCKWAVES = new ArrayList<>();
    private static final List<HundredSword> HUNDRED_SWORDS = new ArrayList<>();
    private static final List<HundredSwordFinisher> HUNDRED_SWORD_FINISHERS = new ArrayList<>();
    private static final List<GetsugaWave> GETSUGA_WAVES = new ArrayList<>();
    /**
     * Holds at most one active bell per player: a new activation replaces the entry, and
     * tickGoldenBells removes it on expiry or when the player is gone.
     */
    private static final Map<UUID, GoldenBellState> ACTIVE_GOLDEN_BELLS = new HashMap<>();
    /**
     * Last-use game time per player for each skill, read through cooldownReady and written with
     * put. An absent entry counts as never used.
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
    private static final Map<UUID, Long> LAST_GETSUGA = new HashMap<>();
    /**
     * Selected slash technique index per player, kept in the range 0 to 5 by
     * resolveSelectedTechnique and cycleTechnique. SLASH_COMBOS holds each player's last accepted
     * slash, so the next slash can enforce a minimum gap and advance the combo stage.
     */
    private static final Map<UUID, Integer> SELECTED_TECHNIQUES = new HashMap<>();
    private static final Map<UUID, ComboState> SLASH_COMBOS = new HashMap<>();
    /**
     * Set only while a reflected bell hit is being dealt, so handleIncomingDamage ignores the
     * damage events raised by that hit.
     */
    private static boolean REFLECTING_GOLDEN_BELL = false;
    /**
     * Cast ids for ground waves start at 1. The same id goes into the cast payload and into the
     * finish payload of the same GetsugaWave.
     */
    private static int NEXT_GETSUGA_ID = 1;

    private WeaponSkillManager() {
    }

    /**
     * Called with a player who attacked. Reads fourteen skill enchantment levels from the
     * main-hand item and, if any is positive, can fire up to three independent effects in one
     * call: the selected slash technique, a flying-sword formation and a shockwave. Each effect
     * has its own gate, so one on cooldown doesn't stop the others. Levels above 3 are capped to 3
     * before use.
     */
    public static void tryTriggerFromAttack(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            return;
        }

        // getOrThrow fails on any key that isn't registered, so every key looked up here must
        // exist in the enchantment registry, even when the item carries none of them.
        var enchantments = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> diagonal = enchantments.getOrThrow(ModEnchantments.SWORD_WAVE);
        Holder.Reference<Enchantment> vertical = enchantments.getOrThrow(ModEnchantments.VERTICAL_WAVE);
        Holder.Reference<Enchantment> cross = enchantments.getOrThrow(ModEnchantments.CROSS_SLASH);
        Holder.Reference<Enchantment> twin = enchantments.getOrThrow(ModEnchantments.TWIN_SLASH);
        Holder.Reference<Enchantment> moon = enchantments.getOrThrow(ModEnchantments.MOON_SLASH);
        Holder.Reference<Enchantment> rift = enchantments.getOrThrow(ModEnchantments.RIFT_SLASH);
        Holder.Reference<Enchantment> gold = enchantments.getOrThrow(ModEnchantments.FLYING_SWORD_GOLD);
        Holder.Reference<Enchantment> blue = enchantments.getOrThrow(ModEnchantments.FLYING_SWORD_BLUE);
        Holder.Reference<Enchantment> shadow = enchantments.getOrThrow(ModEnchantments.FLYING_SWORD_VOID);
        Holder.Reference<Enchantment> formationBack = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_BACK);
        Holder.Reference<Enchantment> formationWings = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_WINGS);
        Holder.Reference<Enchantment> formationRing = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_RING);
        Holder.Reference<Enchantment> formationLock = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_LOCK);
        Holder.Reference<Enchantment> shockwave = enchantments.getOrThrow(ModEnchantments.SHOCKWAVE);

        int diagonalLevel = EnchantmentHelper.getItemEnchantmentLevel(diagonal, stack);
        int verticalLevel = EnchantmentHelper.getItemEnchantmentLevel(vertical, stack);
        int crossLevel = EnchantmentHelper.getItemEnchantmentLevel(cross, stack);
        int twinLevel = EnchantmentHelper.getItemEnchantmentLevel(twin, stack);
        int moonLevel = EnchantmentHelper.getItemEnchantmentLevel(moon, stack);
        int riftLevel = EnchantmentHelper.getItemEnchantmentLevel(rift, stack);
        int goldLevel = EnchantmentHelper.getItemEnchantmentLevel(gold, stack);
        int blueLevel = EnchantmentHelper.getItemEnchantmentLevel(blue, stack);
        int shadowLevel = EnchantmentHelper.getItemEnchantmentLevel(shadow, stack);
        int backFormationLevel = EnchantmentHelper.getItemEnchantmentLevel(formationBack, stack);
        int wingsFormationLevel = EnchantmentHelper.getItemEnchantmentLevel(formationWings, stack);
        int ringFormationLevel = EnchantmentHelper.getItemEnchantmentLevel(formationRing, stack);
        int lockFormationLevel = EnchantmentHelper.getItemEnchantmentLevel(formationLock, stack);
        int shockwaveLevel = EnchantmentHelper.getItemEnchantmentLevel(shockwave, stack);
        // Exit before touching any per-player map when the item has none of these enchantments, so
        // attacks with ordinary weapons leave selection and combo state alone.
        if (diagonalLevel <= 0 && verticalLevel <= 0 && crossLevel <= 0 && twinLevel <= 0 && moonLevel <= 0 && riftLevel <= 0 && goldLevel <= 0 && blueLevel <= 0 && shadowLevel <= 0 && shockwaveLevel <= 0
                && backFormationLevel <= 0 && wingsFormationLevel <= 0 && ringFormationLevel <= 0 && lockFormationLevel <= 0) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        UUID id = player.getUUID();

        // Index 0 to 5 here must match TECHNIQUE_TRANSLATION_KEYS and the array in cycleTechnique.
        int[] slashLevels = {diagonalLevel, verticalLevel, crossLevel, twinLevel, moonLevel, riftLevel};
        // May store a default selection or clear a stale one as a side effect. The slash has no
        // cooldown map; triggerSelectedSlash gates it instead by a minimum tick gap from the
        // previous slash.
        int selectedSlash = resolveSelectedTechnique(id, slashLevels);
        if (selectedSlash >= 0) {
            triggerSelectedSlash(player, selectedSlash, Math.min(3, slashLevels[selectedSlash]), now);
        }

        // Picks the flying-sword style with the highest level. Later styles win ties because their
        // checks use >=. Gold 2, blue 2, void 1 gives blue (style 1) at level 2, and gold 2, blue
        // 2, void 2 gives void (style 2).
        int selectedFlying = -1;
        int selectedFlyingLevel = 0;
        if (goldLevel > selectedFlyingLevel) {
            selectedFlyingLevel = goldLevel;
            selectedFlying = 0;
        }
        if (blueLevel >= selectedFlyingLevel && blueLevel > 0) {
            selectedFlyingLevel = blueLevel;
            selectedFlying = 1;
        }
        if (shadowLevel >= selectedFlyingLevel && shadowLevel > 0) {
            selectedFlyingLevel = shadowLevel;
            selectedFlying = 2;
        }

        // Formation: 0 back, 1 wings, 2 ring, 3 lock; the last one present wins.
        int formation = 0;
        if (backFormationLevel > 0) {
            formation = 0;
        }
        if (wingsFormationLevel > 0) {
            formation = 1;
        }
        if (ringFormationLevel > 0) {
            formation = 2;
        }
        if (lockFormationLevel > 0) {
            formation = 3;
        }

        // A formation enchantment without any flying-sword enchantment still casts. It falls back
        // to the gold style at level 1 and uses whichever formation was chosen above.
        if (selectedFlyingLevel <= 0 && (backFormationLevel > 0 || wingsFormationLevel > 0 || ringFormationLevel > 0 || lockFormationLevel > 0)) {
            selectedFlyingLevel = 1;
            selectedFlying = 0;
        }
        // The use is stamped before spawning, so the 80-tick cooldown starts from this attack
        // whether or not any sword later hits.
        if (selectedFlyingLevel > 0 && cooldownReady(LAST_FLYING, id, now, FLYING_SWORD_COOLDOWN)) {
            LAST_FLYING.put(id, now);
            spawnFlyingSwords(player, Math.min(3, selectedFlyingLevel), selectedFlying, formation);
        }
        // The shockwave is independent of the slash and sword choices and has its own 20-tick
        // cooldown.
        if (shockwaveLevel > 0 && cooldownReady(LAST_SHOCKWAVE, id, now, SHOCKWAVE_COOLDOWN)) {
            LAST_SHOCKWAVE.put(id, now);
            spawnShockwave(player, Math.min(3, shockwaveLevel));
        }
    }

    /**
     * Moves the player's selection to the next technique with a positive level on the main-hand
     * item, wrapping past index 5 back to 0, and tells the player which one is now active.
     * Changing technique drops the combo, so the next slash starts at stage 0.
     */
    public static void cycleTechnique(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.weaponarts.technique.none"), true);
            return;
        }

        var enchantments = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        int[] levels = {
                EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(ModEnchantments.SWORD_WAVE), stack),
                EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(ModEnchantments.VERTICAL_WAVE), stack),
                EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(ModEnchantments.CROSS_SLASH), stack),
                EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(ModEnchantments.TWIN_SLASH), stack),
                EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(ModEnchantments.MOON_SLASH), stack),
                EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(ModEnchantments.RIFT_SLASH), stack)
        };
        UUID id = player.getUUID();
        // Resolving first replaces a stored selection whose enchantment has gone, so cycling
        // starts from a technique the current item has.
        int current = resolveSelectedTechnique(id, levels);
        if (current < 0) {
            player.displayClientMessage(Component.translatable("message.weaponarts.technique.none"), true);
            return;
        }

        // Scans forward up to six steps. With levels {2,0,1,0,0,3} and current 2, the scan tries 3
        // and 4 and then picks 5; from 5 it wraps to 0. With a single technique the sixth step
        // lands on current itself, so the selection stays put.
        int next = current;
        for (int offset = 1; offset <= levels.length; offset++) {
            int candidate = (current + offset) % levels.length;
            if (levels[candidate] > 0) {
                next = candidate;
                break;
            }
        }
        SELECTED_TECHNIQUES.put(id, next);
        SLASH_COMBOS.remove(id);
        player.displayClientMessage(Component.translatable("message.weaponarts.technique.selected", Component.translatable(TECHNIQUE_TRANSLATION_KEYS[next])), true);
        // Pitch rises a little with the index so each technique sounds different: index 0 plays at
        // 1.18 and index 5 at 1.405.
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.42F, 1.18F + next * 0.045F);
    }

    /**
     * Returns the stored selection while it is in range and its technique still has a positive
     * level. Otherwise it falls back to the lowest index with a positive level and stores that.
     * When no technique is present it forgets both the selection and the combo and returns -1.
     */
    private static int resolveSelectedTechnique(UUID id, int[] levels) {
        Integer selected = SELECTED_TECHNIQUES.get(id);
        if (selected != null && selected >= 0 && selected < levels.length && levels[selected] > 0) {
            return selected;
        }

        for (int index = 0; index < levels.length; index++) {
            if (levels[index] > 0) {
                SELECTED_TECHNIQUES.put(id, index);
                return index;
            }
        }

        SELECTED_TECHNIQUES.remove(id);
        SLASH_COMBOS.remove(id);
        return -1;
    }

    /**
     * Applies the per-archetype minimum gap between slashes, then works out the combo stage and
     * spawns the slash. The gap check uses the last accepted slash of any technique, while the
     * stage advances only when the same technique repeats within COMBO_WINDOW_TICKS.
     */
    private static void triggerSelectedSlash(ServerPlayer player, int technique, int level, long now) {
        UUID id = player.getUUID();
        ComboState combo = SLASH_COMBOS.get(id);
        int archetype = WeaponArchetype.type(player);
        int baseGap = switch (archetype) {
            case WeaponArchetype.HEAVY -> 10;
            case WeaponArchetype.KATANA -> 5;
            case WeaponArchetype.POLEARM -> 7;
            case WeaponArchetype.SCYTHE -> 8;
            case WeaponArchetype.TWIN -> 4;
            default -> 6;
        };
        // After a stage 2 slash the gap grows by 4 ticks. A katana (gap 5) slashing at ticks 100,
        // 105 and 110 reaches stages 0, 1 and 2, and must then wait until tick 119 before the next
        // slash, which wraps back to stage 0.
        int minimumGap = baseGap;
        if (combo != null) {
            if (combo.stage == 2) {
                minimumGap += 4;
            }
            if (now - combo.lastTick < minimumGap) {
                // A rejected slash returns before the combo is stored, so spamming attacks doesn't
                // restart the gap timer.
                return;
            }
        }

        // The stage cycles 0, 1, 2, 0 for repeats of one technique within 22 ticks. A different
        // technique or a longer pause restarts at 0.
        int stage = combo != null && combo.technique == technique && now - combo.lastTick <= COMBO_WINDOW_TICKS
                ? (combo.stage + 1) % 3
                : 0;
        SLASH_COMBOS.put(id, new ComboState(technique, stage, now));

        // Techniques 0 and 1 use spawnSwordWave with their own per-level tables; techniques 2 to 5
        // go through spawnTechniqueSlash and spawnWaveInstance.
        if (technique <= 1) {
            spawnSwordWave(player, level, technique, stage);
            return;
        }

        spawnTechniqueSlash(player, level, technique, stage);
    }

    /**
     * Activates a timed shield for a player whose main or off hand carries the bell enchantment,
     * taking the higher of the two levels capped at 3. The cooldown is stamped and the bell is
     * stored with its end tick. handleIncomingDamage reads that state on each incoming hit, and
     * tickGoldenBells expires it.
     */
    public static void tryActivateGoldenBell(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        var enchantments = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> bell = enchantments.getOrThrow(ModEnchantments.GOLDEN_BELL);
        int level = Math.min(3, Math.max(
                EnchantmentHelper.getItemEnchantmentLevel(bell, player.getMainHandItem()),
                EnchantmentHelper.getItemEnchantmentLevel(bell, player.getOffhandItem())
        ));
        if (level <= 0) {
            player.displayClientMessage(Component.translatable("message.weaponarts.golden_bell.no_skill"), true);
            return;
        }

        long now = player.serverLevel().getGameTime();
        UUID id = player.getUUID();
        if (!cooldownReady(LAST_GOLDEN_BELL, id, now, GOLDEN_BELL_COOLDOWN[level])) {
            player.displayClientMessage(Component.translatable("message.weaponarts.golden_bell.cooldown"), true);
            return;
        }

        LAST_GOLDEN_BELL.put(id, now);
        int duration = GOLDEN_BELL_DURATION[level];
        // endTick is exclusive. A bell started at tick 1000 with duration 60 protects through tick
        // 1059, because both readers treat now >= endTick as expired.
        ACTIVE_GOLDEN_BELLS.put(id, new GoldenBellState(player, now + duration, level));

        ServerLevel serverLevel = player.serverLevel();
        // The payload carries the entity id, duration and level, and goes to players within 96
        // blocks of the caster.
        PacketDistributor.sendToPlayersNear(serverLevel, null, player.getX(), player.getY(), player.getZ(), 96.0, new GoldenBellVisualPayload(player.getId(), duration, level));
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.72F, 1.12F + level * 0.06F);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.95F, 0.88F + level * 0.06F);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.42F, 1.18F + level * 0.08F);
        spawnGoldenBellPulse(serverLevel, player, level, true);
        player.displayClientMessage(Component.translatable("message.weaponarts.golden_bell.activated"), true);
    }

    /**
     * Casts a ground wave. It checks the main-hand enchantment level and the cooldown, finds a
     * floor point just ahead of the player, aims at what the player looks at, and registers a
     * GetsugaWave that first charges in place and then travels. Range, speed, width, height and
     * damage multiplier all grow with the level.
     */
    public static void tryActivateGetsuga(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.weaponarts.getsuga.no_skill"), true);
            return;
        }

        var enchantments = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> getsuga = enchantments.getOrThrow(ModEnchantments.GETSUGA_TENSHO);
        int level = Math.min(3, EnchantmentHelper.getItemEnchantmentLevel(getsuga, stack));
        if (level <= 0) {
            player.displayClientMessage(Component.translatable("message.weaponarts.getsuga.no_skill"), true);
            return;
        }

        long now = player.serverLevel().getGameTime();
        UUID id = player.getUUID();
        if (!cooldownReady(LAST_GETSUGA, id, now, GETSUGA_COOLDOWN[level])) {
            player.displayClientMessage(Component.translatable("message.weaponarts.getsuga.cooldown"), true);
            return;
        }

        LAST_GETSUGA.put(id, now);
        // The wave travels along the ground, so the look vector is flattened. Looking straight up
        // or down leaves almost no horizontal part; in that case the facing comes from yaw as
        // (-sin yaw, 0, cos yaw), which points where the body faces.
        Vec3 look = player.getLookAngle().normalize();
        Vec3 flatFacing = new Vec3(look.x, 0.0, look.z);
        if (flatFacing.lengthSqr() < 1.0E-5) {
            double yaw = Math.toRadians(player.getYRot());
            flatFacing = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        } else {
            flatFacing = flatFacing.normalize();
        }

        Vec3 start = findGroundStart(player, flatFacing);
        double range = switch (level) {
            case 1 -> 20.0;
            case 2 -> 25.0;
            default -> 32.0;
        };
        Vec3 aimPoint = findGetsugaAimPoint(player, look, range);
        double speed = switch (level) {
            case 1 -> 1.25;
            case 2 -> 1.4;
            default -> 1.55;
        };
        double width = switch (level) {
            case 1 -> 8.0;
            case 2 -> 10.0;
            default -> 12.0;
        };
        double height = switch (level) {
            case 1 -> 14.0;
            case 2 -> 18.0;
            default -> 22.0;
        };
        // GetsugaWave adds the same offset, width * 0.30 + 0.52, ahead of the wave in its wall
        // check. Subtracting it here aims so that the front of the wave, rather than its origin,
        // reaches aimPoint.
        Vec3 direction = getsugaAimDirection(start, aimPoint, flatFacing, width * 0.30 + 0.52);
        float damageMultiplier = getsugaDamageMultiplier(level);
        // Ticks of travel are range over speed, rounded up: level 1 gives ceil(20 / 1.25) = 16 and
        // level 3 gives ceil(32 / 1.55) = 21. The count uses the speed before the archetype factor
        // that scales the velocity below, so that factor changes the distance covered.
        int life = Math.max(1, (int) Math.ceil(range / speed));
        // When the counter reaches Integer.MAX_VALUE it is reset to 1, so the ids handed out stay
        // positive.
        int castId = NEXT_GETSUGA_ID++;
        if (NEXT_GETSUGA_ID == Integer.MAX_VALUE) {
            NEXT_GETSUGA_ID = 1;
        }

        // Base damage has a per-level floor. With attack 7 at level 2 the base is max(7, 10) = 10
        // before the archetype factor; the level multiplier is applied later through
        // SkillDamage.hurtScaled.
        float baseDamage = Math.max(baseAttackDamage(player), 6.0F + level * 2.0F) * WeaponArchetype.damage(player);
        Vec3 velocity = direction.scale(speed * WeaponArchetype.speed(player));
        GETSUGA_WAVES.add(new GetsugaWave(castId, player, start, velocity, life, baseDamage, damageMultiplier, width, height, level));
        PacketDistributor.sendToPlayersNear(player.serverLevel(), null, start.x, start.y, start.z, 128.0, new GetsugaVisualPayload(
                castId, start.x, start.y, start.z, velocity.x, velocity.y, velocity.z, life, level, false));
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.68F, level == 1 ? 1.32F : level == 2 ? 0.82F : 0.58F);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.82F, level == 3 ? 0.68F : 1.10F);
        player.displayClientMessage(Component.translatable("message.weaponarts.getsuga.activated"), true);
    }

    /**
     * Picks the wave's start 1.6 blocks ahead of the feet, on the floor found by a downward ray
     * from 2.8 above to 7 below that point. With no block in that span it uses the player's own
     * feet height. The 0.045 lift keeps the start just above the surface.
     */
    private static Vec3 findGroundStart(ServerPlayer player, Vec3 flatFacing) {
        Vec3 horizontal = player.position().add(flatFacing.scale(1.6));
        Vec3 from = horizontal.add(0.0, 2.8, 0.0);
        Vec3 to = horizontal.add(0.0, -7.0, 0.0);
        BlockHitResult hit = player.serverLevel().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.MISS) {
            return hit.getLocation().add(0.0, 0.045, 0.0);
        }
        return new Vec3(horizontal.x, player.getY() + 0.045, horizontal.z);
    }

    /**
     * Returns where the look ray meets the first thing in its way: a block within range, or, if
     * nearer, the first point on any living entity's slightly enlarged box along the same segment.
     * Any living entity except the caster counts here, not only hostile ones. With nothing in
     * reach it returns the ray's end at full range.
     */
    private static Vec3 findGetsugaAimPoint(ServerPlayer player, Vec3 look, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(look.scale(range));
        BlockHitResult block = player.serverLevel().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 maxPoint = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        Vec3 bestPoint = maxPoint;
        double bestDistance = eye.distanceToSqr(maxPoint);

        // The search box covers the whole ray, padded by 0.8, so an entity just beside the line is
        // still tested by the exact box clip below.
        AABB search = new AABB(eye, maxPoint).inflate(0.8);
        for (LivingEntity target : player.serverLevel().getEntitiesOfClass(LivingEntity.class, search, entity -> entity != player && entity.isAlive())) {
            Optional<Vec3> clip = target.getBoundingBox().inflate(0.12).clip(eye, maxPoint);
            if (clip.isEmpty()) {
                continue;
            }
            double distance = eye.distanceToSqr(clip.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPoint = clip.get();
            }
        }
        return bestPoint;
    }

    /**
     * Turns the aim vector into a travel direction whose horizontal part along the facing is at
     * least 0.35 before normalising, so the wave can't head backward or straight up or down. A raw
     * direction of (0, -5, 0.1) with facing +z gets 0.25 added along z, giving (0, -5, 0.35)
     * before normalising. A zero vector falls back to the facing.
     */
    private static Vec3 getsugaAimDirection(Vec3 start, Vec3 aimPoint, Vec3 flatFacing, double forwardOffset) {
        Vec3 direction = aimPoint.subtract(flatFacing.scale(forwardOffset)).subtract(start);
        double forward = direction.x * flatFacing.x + direction.z * flatFacing.z;
        if (forward < 0.35) {
            direction = direction.add(flatFacing.scale(0.35 - forward));
        }
        return direction.lengthSqr() < 1.0E-5 ? flatFacing : direction.normalize();
    }

    /**
     * Applies an active bell to damage the player is about to take. The amount is cut by 45, 60 or
     * 72 percent by level, invulnerability ticks are set to 6, and a share of the uncut damage
     * goes back to a living, non-allied attacker. With a level 2 bell and 10 incoming, the player
     * takes 4 and the attacker takes min(30, max(1, 4.5)) = 4.5.
     */
    public static void handleIncomingDamage(LivingIncomingDamageEvent event) {
        if (REFLECTING_GOLDEN_BELL || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        GoldenBellState state = ACTIVE_GOLDEN_BELLS.get(player.getUUID());
        // The game-time check covers a bell that has run out but has not yet been removed by
        // tickGoldenBells.
        if (state == null || player.serverLevel().getGameTime() >= state.endTick || !player.isAlive()) {
            return;
        }

        int level = state.level;
        float incoming = event.getAmount();
        // Zero or negative amounts neither trigger effects nor reflect.
        if (incoming <= 0.0F) {
            return;
        }

        float reduction = switch (level) {
            case 1 -> 0.45F;
            case 2 -> 0.60F;
            default -> 0.72F;
        };
        float reflectRatio = switch (level) {
            case 1 -> 0.30F;
            case 2 -> 0.45F;
            default -> 0.60F;
        };

        event.setAmount(Math.max(0.0F, incoming * (1.0F - reduction)));
        event.setInvulnerabilityTicks(6);

        ServerLevel serverLevel = player.serverLevel();
        spawnGoldenBellPulse(serverLevel, player, level, false);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.85F, 0.9F + level * 0.07F);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.44F, 1.25F + level * 0.06F);

        Entity sourceEntity = event.getSource().getEntity();
        if (sourceEntity instanceof LivingEntity attacker && attacker != player && attacker.isAlive() && !player.isAlliedTo(attacker)) {
            // Reflection uses the damage before reduction and is kept between 1 and 30, so a
            // 100-damage hit at level 3 reflects 30, not 60.
            float reflected = Math.min(30.0F, Math.max(1.0F, incoming * reflectRatio));
            // Guards against re-entering this handler from the reflected hit.
            REFLECTING_GOLDEN_BELL = true;
            try {
                SkillDamage.hurt(player, attacker, reflected);
            } finally {
                REFLECTING_GOLDEN_BELL = false;
            }

            Vec3 center = attacker.position().add(0.0, attacker.getBbHeight() * 0.55, 0.0);
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 6 + level * 3, 0.22, 0.28, 0.22, 0.06);
            serverLevel.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 2 + level, 0.12, 0.16, 0.12, 0.02);
            serverLevel.playSound(null, attacker.blockPosition(), SoundEvents.ANVIL_HIT, SoundSource.PLAYERS, 0.28F, 1.65F - level * 0.08F);
            player.displayClientMessage(Component.translatable("message.weaponarts.golden_bell.reflected"), true);
        }
    }

    /**
     * Removes bells whose player is gone, dead or past the end tick, playing a fade sound for the
     * expired ones. Live bells get their particle shell redrawn every 8 game ticks, on ticks whose
     * low three bits are zero.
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
     * Draws a dome of particles around the player. Points are evenly spaced on a circle that turns
     * 0.035 radians per game tick. They are lifted into 4 height bands on activation or 3
     * otherwise, and pulled inward as they rise by sqrt(1 - height / (radius * 1.45)), floored at
     * sqrt(0.08). For a level 1 activation there are 36 points at radius 1.83; the top band at
     * 1.60 gives a factor of about 0.63, so those points sit about 1.15 blocks out.
     */
    private static void spawnGoldenBellPulse(ServerLevel level, ServerPlayer player, int skillLevel, boolean activation) {
        int count = activation ? 28 + skillLevel * 8 : 8 + skillLevel * 3;
        double radius = 1.65 + skillLevel * 0.18;
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count + level.getGameTime() * 0.035;
            double heightOffset = activation ? 0.16 + (i % 4) * 0.48 : 0.14 + (i % 3) * 0.58;
            double shellFalloff = Math.sqrt(Math.max(0.08, 1.0 - Math.min(1.0, heightOffset / (radius * 1.45))));
            double dx = Math.cos(angle) * radius * shellFalloff;
            double dz = Math.sin(angle) * radius * shellFalloff;
            ParticleOptions particle = (i & 1) == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK;
            level.sendParticles(particle, player.getX() + dx, player.getY() + heightOffset, player.getZ() + dz, 1, 0.015, 0.025, 0.015, 0.005);
        }
    }

    /**
     * Casts a volley of 100 homing swords plus one delayed finisher. The formation style is
     * adapted by archetype and then clamped to 0 to 3, and the 500-tick cooldown is stamped.
     * Swords are placed in a pattern behind the player's head and aimed at a locked target within
     * 72 blocks, or at a point 64 blocks ahead. The finisher waits 112 ticks before charging.
     */
    public static void tryActivateHundredSwordTome(ServerPlayer player, int formationStyle) {
        formationStyle = WeaponArchetype.adaptFormationStyle(player, formationStyle);
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        formationStyle = Math.max(0, Math.min(3, formationStyle));
        long now = player.serverLevel().getGameTime();
        UUID id = player.getUUID();
        if (!cooldownReady(LAST_HUNDRED_SWORD_TOME, id, now, HUNDRED_SWORD_TOME_COOLDOWN)) {
            player.displayClientMessage(Component.translatable("message.weaponarts.hundred_sword.cooldown"), true);
            return;
        }

        LAST_HUNDRED_SWORD_TOME.put(id, now);
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = rightOf(look);
        Vec3 up = right.cross(look).normalize();
        Vec3 eye = player.getEyePosition();
        // The pattern is centred 2.35 blocks behind the eye and 0.58 above it, on the plane
        // spanned by the view's right and up vectors.
        Vec3 origin = eye.subtract(look.scale(2.35)).add(up.scale(0.58));
        LivingEntity lockTarget = findLockTarget(player, 72.0);
        Vec3 target = lockTarget == null
                ? eye.add(look.scale(64.0))
                : lockTarget.position().add(0.0, lockTarget.getBbHeight() * 0.55, 0.0);
        double speed = switch (formationStyle) {
            case 1 -> 1.48;
            case 2 -> 1.75;
            case 3 -> 1.62;
            default -> 1.62;
        };
        speed *= WeaponArchetype.formationSpeed(player);
        float damage = switch (formationStyle) {
            case 1 -> 5.0F;
            case 2 -> 3.8F;
            case 3 -> 4.7F;
            default -> 4.2F;
        };
        // Damage has a floor taken from the weapon: with attack 20, style 0 gives max(4.2, 6.4) =
        // 6.4 per sword before the archetype factor.
        damage = Math.max(damage, baseAttackDamage(player) * 0.32F);
        damage *= WeaponArchetype.formationDamage(player);

        for (int index = 0; index < 100; index++) {
            Vec3 slot = hundredSwordSlot(origin, right, up, index, formationStyle);
            // A slot exactly on the target point would give a zero vector, so the look direction
            // is used instead.
            Vec3 toward = target.subtract(slot);
            if (toward.lengthSqr() < 1.0E-6) {
                toward = look;
            }
            toward = toward.normalize();
            // Swords launch in waves of ten, with a small stagger inside each wave. Index 0 waits
            // 48 ticks, index 57 waits 48 + 15 + 0 = 63 and index 99 waits 48 + 27 + 0 = 75. Each
            // then flies for up to 68 ticks.
            int delay = 48 + (index / 10) * 3 + (index % 3);
            HUNDRED_SWORDS.add(new HundredSword(
                    player,
                    slot,
                    toward.scale(speed),
                    68,
                    delay,
                    damage,
                    formationStyle,
                    index,
                    lockTarget
            ));
        }

        ServerLevel level = player.serverLevel();
        // This cast payload carries false as its last field; the finisher's payloads carry true.
        PacketDistributor.sendToPlayersNear(level, null, eye.x, eye.y, eye.z, 128.0, new HundredSwordVisualPayload(
                eye.x, eye.y, eye.z, look.x, look.y, look.z, target.x, target.y, target.z, formationStyle, 156, false));
        playHundredSwordSummon(level, player, formationStyle);
        spawnHundredSwordSummonParticles(level, origin, formationStyle);

        // The finisher's base damage has a weapon floor of 2.35 times attack: attack 14 lifts
        // style 0 from 28 to 32.9.
        float finisherDamage = switch (formationStyle) {
            case 1 -> 32.0F;
            case 2 -> 24.0F;
            case 3 -> 34.0F;
            default -> 28.0F;
        };
        finisherDamage = Math.max(finisherDamage, baseAttackDamage(player) * 2.35F);
        HUNDRED_SWORD_FINISHERS.add(new HundredSwordFinisher(
                player,
                eye,
                look,
                target,
                lockTarget,
                formationStyle,
                112,
                finisherDamage * WeaponArchetype.formationDamage(player)
        ));
        player.displayClientMessage(Component.translatable(hundredSwordCastMessage(formationStyle)), true);
    }

    private static String hundredSwordCastMessage(int formationStyle) {
        return switch (formationStyle) {
            case 1 -> "message.weaponarts.hundred_sword.void";
            case 2 -> "message.weaponarts.hundred_sword.azure";
            case 3 -> "message.weaponarts.hundred_sword.imperial";
            default -> "message.weaponarts.hundred_sword.celestial";
        };
    }

    /**
     * Lays out slot indexes 0 to 99 in the right-up plane around origin. Style 0 uses five rings
     * of 20, with radius 1.05 plus 0.66 per ring, each ring turned by half a slot, so ring 4 sits
     * at 3.69 blocks. Style 1 uses a 10 by 10 grid rotated 45 degrees with a small sine jitter.
     * Style 2 uses a spiral whose radius grows from 0.55 to 4.2 while the angle steps 0.49 radians
     * per index. Any other style gives ten stacked arcs under the origin.
     */
    private static Vec3 hundredSwordSlot(Vec3 origin, Vec3 right, Vec3 up, int index, int formationStyle) {
        if (formationStyle == 0) {
            int ring = index / 20;
            int slot = index % 20;
            double radius = 1.05 + ring * 0.66;
            double angle = Math.PI * 2.0 * slot / 20.0 + (ring * Math.PI / 20.0);
            return origin.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
        }

        if (formationStyle == 1) {
            int row = index / 10;
            int col = index % 10;
            // kx and ky run from -2.88 to 2.88. Mixing them as kx - ky and kx + ky turns the
            // square into a diamond, scaled by 0.72.
            double kx = (col - 4.5) * 0.64;
            double ky = (row - 4.5) * 0.64;
            double rightOffset = (kx - ky) * 0.72;
            double upOffset = (kx + ky) * 0.72;
            double jitter = Math.sin(index * 1.73) * 0.16;
            return origin.add(right.scale(rightOffset + jitter)).add(up.scale(upOffset - jitter * 0.40));
        }

        if (formationStyle == 2) {
            double t = index / 99.0;
            double radius = 0.55 + t * 3.65;
            double angle = index * 0.49;
            return origin.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
        }

        int line = index / 10;
        int slot = index % 10;
        double normalized = (slot - 4.5) / 4.5;
        double rightOffset = normalized * (1.15 + line * 0.31);
        double upOffset = -2.15 + line * 0.53 + (1.0 - normalized * normalized) * (0.34 + line * 0.025);
        return origin.add(right.scale(rightOffset)).add(up.scale(upOffset));
    }

    private static void playHundredSwordSummon(ServerLevel level, ServerPlayer player, int formationStyle) {
        float pitch = switch (formationStyle) {
            case 1 -> 0.62F;
            case 2 -> 1.42F;
            case 3 -> 0.88F;
            default -> 1.08F;
        };
        level.playSound(null, player.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.78F, pitch);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.62F, pitch + 0.18F);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.92F, pitch + 0.30F);
        if (formationStyle == 1) {
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.30F, 0.64F);
        } else if (formationStyle == 3) {
            level.playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.45F, 0.82F);
        }
    }

    /**
     * Draws a 48-point circle of radius about 4.1 around origin, with particles by style. The
     * circle lies in the world X-Y plane at the origin's z, whichever way the player faces.
     */
    private static void spawnHundredSwordSummonParticles(ServerLevel level, Vec3 origin, int formationStyle) {
        for (int i = 0; i < 48; i++) {
            double angle = Math.PI * 2.0 * i / 48.0;
            double radius = 4.1 + Math.sin(i * 1.7) * 0.18;
            double x = origin.x + Math.cos(angle) * radius;
            double y = origin.y + Math.sin(angle) * radius;
            if (formationStyle == 1) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y, origin.z, 1, 0.015, 0.015, 0.015, 0.0);
            } else if (formationStyle == 2) {
                level.sendParticles(ParticleTypes.ENCHANT, x, y, origin.z, 1, 0.015, 0.015, 0.015, 0.010);
            } else {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, origin.z, 1, 0.015, 0.015, 0.015, 0.010);
            }
        }
    }

    /**
     * Returns true once at least cooldown ticks have passed since the stored use. It records
     * nothing, so each caller puts the current time after a true result.
     */
    private static boolean cooldownReady(Map<UUID, Long> cooldowns, UUID id, long now, int cooldown) {
        // Far in the past without overflowing the subtraction, so a first use is always ready.
        long last = cooldowns.getOrDefault(id, -2305843009213693952L);
        return now - last >= cooldown;
    }

    /**
     * Attack damage attribute, floored at 1 so skills scaled by it keep some damage with a weak or
     * empty hand.
     */
    private static float baseAttackDamage(ServerPlayer player) {
        return (float) Math.max(1.0, player.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /**
     * Passed with the base damage to SkillDamage.hurtScaled for each ground-wave hit.
     */
    private static float getsugaDamageMultiplier(int level) {
        return switch (level) {
            case 1 -> 4.0F;
            case 2 -> 6.0F;
            default -> 8.0F;
        };
    }

    /**
     * The cross product of look with world up gives a horizontal vector to the player's right:
     * looking along +z gives -x. When looking straight up or down the product vanishes, and +x is
     * used so callers still get a unit vector.
     */
    private static Vec3 rightOf(Vec3 look) {
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        return right.lengthSqr() < 1.0E-5 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
    }

    /**
     * Casts techniques 2 to 5 as one or two wave instances. The cross slash fires two mirrored
     * blades (signs +1 and -1) from the same point. The twin slash fires two parallel blades,
     * offset 0.55 plus 0.10 per level to each side. The rest fire one blade. On combo stage 1 the
     * single and twin blades flip sign, which mirrors the swing.
     */
    private static void spawnTechniqueSlash(ServerPlayer player, int level, int technique, int stage) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = rightOf(look);
        if (technique == 2) {
            float crossScale = 0.95F;
            spawnWaveInstance(player, level, technique, 1, Vec3.ZERO, crossScale, stage);
            spawnWaveInstance(player, level, technique, -1, Vec3.ZERO, crossScale, stage);
            return;
        }
        if (technique == 3) {
            int sign = stage == 1 ? -1 : 1;
            spawnWaveInstance(player, level, technique, sign, right.scale(0.55 + level * 0.10), 0.82F, stage);
            spawnWaveInstance(player, level, technique, sign, right.scale(-0.55 - level * 0.10), 0.82F, stage);
            return;
        }

        int sign = stage == 1 ? -1 : 1;
        // Technique 5 hits at 2.05 times the base scale and the other single blade at 1.45.
        spawnWaveInstance(player, level, technique, sign, Vec3.ZERO, technique == 5 ? 2.05F : 1.45F, stage);
    }

    /**
     * Builds one travelling blade for techniques 2 to 5. The archetype may change the style before
     * any size is chosen, and speed is scaled by the archetype before life is derived, so the
     * blade still covers its full range. For style 4 at level 2, stage 0, with archetype factors
     * of 1: range 18, speed 0.82, life ceil(21.95) = 22 ticks, radius 1.32 * 1.42 = 1.87, up to 32
     * targets, and damage of attack * 1.45 * 1.41.
     */
    private static void spawnWaveInstance(ServerPlayer player, int level, int style, int slashSign, Vec3 sideOffset, float damageScale, int comboStage) {
        style = WeaponArchetype.adaptSlashStyle(player, style);
        double range = style == 5 ? 10.0 + level * 2.0 : 10.0 + level * 4.0;
        double speed = style == 5 ? 0.7 : style == 4 ? 0.82 : 1.0;
        speed *= WeaponArchetype.speed(player);
        double radius = switch (level) {
            case 1 -> 1.0;
            case 2 -> 1.32;
            default -> 1.62;
        };
        if (style == 4) {
            radius *= 1.42;
        }
        if (style == 5) {
            radius *= 1.42;
            radius *= WeaponArchetype.radius(player);
        }
        radius *= comboSizeMultiplier(comboStage);
        // Stage 2 of a combo lets the blade hit 4 more targets.
        int targets = style == 5 ? 36 : style == 4 ? 32 : 24 + level;
        targets += comboStage == 2 ? 4 : 0;
        Vec3 look = player.getLookAngle().normalize();
        Vec3 visualOrigin = player.getEyePosition().add(look.scale(1.35)).add(sideOffset).add(0.0, -0.2, 0.0);
        Vec3 velocity = look.scale(speed);
        int life = Math.max(1, (int) Math.ceil(range / speed));
        float damage = baseAttackDamage(player) * damageScale * (1.05F + level * 0.18F) * comboDamageMultiplier(comboStage);
        damage *= WeaponArchetype.damage(player);

        SWORD_WAVES.add(new SwordWave(player, visualOrigin, velocity, life, damage, radius, targets, level, slashSign, style, comboStage));
        // Sign and stage are packed into one value, slashSign * (stage + 1): stage 0 sends ±1,
        // stage 1 sends ±2 and stage 2 sends ±3.
        int encodedSign = slashSign * (comboStage + 1);
        PacketDistributor.sendToPlayersNear(player.serverLevel(), null, visualOrigin.x, visualOrigin.y, visualOrigin.z, 80.0, new SwordWaveVisualPayload(
                visualOrigin.x, visualOrigin.y, visualOrigin.z, velocity.x, velocity.y, velocity.z, life, level, encodedSign, style));
        playSwordWaveCastEffects(player, visualOrigin, look, level, style, comboStage);
    }

    /**
     * Builds the blade for techniques 0 and 1 from its own per-level tables. Speed is 1, so life
     * in ticks equals range. Unlike spawnWaveInstance, it applies no archetype factors. Style 1
     * hits more targets and hits harder: at level 3 it reaches 6 targets at 1.38 times attack,
     * against 5 targets at 1.16 for style 0.
     */
    public static void spawnSwordWave(ServerPlayer player, int level, int style, int comboStage) {
        double range = switch (level) {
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
        int targets;
        float damageScale;
        if (style == 1) {
            targets = switch (level) {
                case 1 -> 2;
                case 2 -> 4;
                default -> 6;
            };
            damageScale = switch (level) {
                case 1 -> 0.78F;
                case 2 -> 1.05F;
                default -> 1.38F;
            };
        } else {
            targets = switch (level) {
                case 1 -> 1;
                case 2 -> 3;
                default -> 5;
            };
            damageScale = switch (level) {
                case 1 -> 0.62F;
                case 2 -> 0.86F;
                default -> 1.16F;
            };
        }
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = rightOf(look);
        // Stage 1 of a combo mirrors the swing.
        int slashSign = comboStage == 1 ? -1 : 1;
        Vec3 visualOrigin = player.getEyePosition().add(look.scale(1.35)).add(right.scale(style == 0 ? 0.18 : 0.0)).add(0.0, style == 1 ? -0.15 : -0.22, 0.0);
        int life = Math.max(1, (int) Math.ceil(range / speed));
        // With attack 8, style 1, level 3 at stage 2: damage is 8 * 1.38 * 1.38 = 15.2, radius is
        // 1.35 * 1.75 = 2.36, and the blade reaches 10 targets.
        float damage = baseAttackDamage(player) * damageScale * comboDamageMultiplier(comboStage);
        radius *= comboSizeMultiplier(comboStage);
        targets += comboStage == 2 ? 4 : 0;
        Vec3 velocity = look.scale(speed);

        SWORD_WAVES.add(new SwordWave(player, visualOrigin, velocity, life, damage, radius, targets, level, slashSign, style, comboStage));
        int encodedSign = slashSign * (comboStage + 1);
        PacketDistributor.sendToPlayersNear(player.serverLevel(), null, visualOrigin.x, visualOrigin.y, visualOrigin.z, 72.0, new SwordWaveVisualPayload(
                visualOrigin.x, visualOrigin.y, visualOrigin.z, velocity.x, velocity.y, velocity.z, life, level, encodedSign, style));
        playSwordWaveCastEffects(player, visualOrigin, look, level, style, comboStage);
    }

    /**
     * Combo stage bonuses: stage 1 adds 8 percent damage and 35 percent size; stage 2 adds 38
     * percent damage and 75 percent size.
     */
    private static float comboDamageMultiplier(int comboStage) {
        return comboStage == 2 ? 1.38F : comboStage == 1 ? 1.08F : 1.0F;
    }

    private static double comboSizeMultiplier(int comboStage) {
        return comboStage == 2 ? 1.75 : comboStage == 1 ? 1.35 : 1.0;
    }

    /**
     * Plays cast sounds chosen by style, level and combo stage, then draws a short line of
     * particles through the blade's origin. For style 1 the line runs along up; for other styles
     * it runs mostly along right with a slight tilt. At level 1 there are 10 points, with t
     * running from -0.5 to 0.5.
     */
    private static void playSwordWaveCastEffects(ServerPlayer player, Vec3 visualOrigin, Vec3 look, int level, int style, int comboStage) {
        ServerLevel serverLevel = player.serverLevel();
        float pitch = switch (style) {
            case 1 -> 1.30F;
            case 2 -> 1.42F;
            case 3 -> 1.52F;
            case 4 -> 0.94F;
            case 5 -> 0.66F;
            default -> 1.12F;
        };
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.95F, pitch + 0.07F * level);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.48F, 1.10F + 0.10F * level);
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
        if (comboStage == 2) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.36F, 1.22F + 0.04F * level);
            serverLevel.sendParticles(ParticleTypes.FLASH, visualOrigin.x, visualOrigin.y, visualOrigin.z, 1, 0.0, 0.0, 0.0, 0.0);
        } else if (comboStage == 1) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.44F, 1.82F);
        }

        Vec3 right = rightOf(look);
        Vec3 up = right.cross(look).normalize();
        int count = 7 + level * 3;
        for (int i = 0; i < count; i++) {
            double t = (i - (count - 1) * 0.5) / Math.max(1.0, count - 1.0);
            Vec3 point = style == 1
                    ? visualOrigin.add(up.scale(t * (1.20 + level * 0.25)))
                    : visualOrigin.add(right.scale(t * (1.70 + level * 0.38))).add(up.scale(t * 0.34));
            ParticleOptions particle = (i % 4 == 0) ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK;
            serverLevel.sendParticles(particle, point.x, point.y, point.z, 1, 0.035, 0.035, 0.035, 0.01);
        }
    }

    /**
     * Casts a flying-sword formation. At levels 1 to 3 every formation spawns 12 swords per level,
     * and per-sword damage falls as the count grows: level 1 gives 12 swords at 0.20 of attack,
     * level 3 gives 36 at 0.09, so the total rises from 2.4 to 3.24 times attack. Range over speed
     * sets flight life at 14, 16 or 17 ticks. The aura payload lasts 34 plus 4 per level.
     */
    public static void spawnFlyingSwords(ServerPlayer player, int level, int style, int formationStyle) {
        double range = switch (level) {
            case 1 -> 16.0;
            case 2 -> 20.0;
            default -> 24.0;
        };
        double speed = switch (level) {
            case 1 -> 1.18;
            case 2 -> 1.30;
            default -> 1.42;
        };
        float damage = baseAttackDamage(player) * switch (level) {
            case 1 -> 0.20F;
            case 2 -> 0.13F;
            default -> 0.09F;
        };

        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = rightOf(look);
        Vec3 up = right.cross(look).normalize();
        int life = Math.max(1, (int) Math.ceil(range / speed));
        Vec3 pos = player.position();
        PacketDistributor.sendToPlayersNear(player.serverLevel(), null, pos.x, pos.y, pos.z, 96.0, new FormationAuraPayload(
                pos.x, pos.y, pos.z, look.x, look.y, look.z, 34 + level * 4, level, style, formationStyle));
        spawnMysticFormationParticles(player, style, formationStyle, level, look, right, up);
        playFormationSummonSound(player, style, formationStyle, level);

        if (formationStyle == 1) {
            spawnWingFormation(player, level, style, damage, speed, life, look, right, up);
        } else if (formationStyle == 2) {
            spawnRingFormation(player, level, style, damage, speed, life, look, right, up);
        } else if (formationStyle == 3) {
            spawnLockFormation(player, level, style, damage, speed, life, look, right, up);
        } else {
            spawnBackFormation(player, level, style, damage, speed, life, look, right, up);
        }
    }

    /**
     * Clamps to 1 to 3 first, so it returns 12, 24 or 36.
     */
    private static int flyingSwordCount(int level) {
        return 12 * Math.max(1, Math.min(3, level));
    }

    /**
     * Places rows of 12 swords on arcs behind the head, one row per level. Each slot's angle runs
     * from -1.30 to 1.30 radians: sine gives the sideways spread, cosine raises the middle, and
     * the ends sit further back. Middle slots launch first: in row 0, slots 5 and 6 wait 27 ticks
     * and slots 0 and 11 wait 33. Directions lean inward by 0.012 per block of side offset, so the
     * row converges slightly.
     */
    private static void spawnBackFormation(ServerPlayer player, int level, int style, float damage, double speed, int life, Vec3 look, Vec3 right, Vec3 up) {
        int rows = Math.max(1, Math.min(3, level));
        int count = 0;
        for (int row = 0; row < rows; row++) {
            double arcRadius = 1.65 + row * 0.62;
            for (int slot = 0; slot < 12; slot++) {
                double t = slot / 11.0;
                double angle = -1.30 + 2.60 * t;
                double side = Math.sin(angle) * arcRadius * (1.22 + row * 0.05);
                double height = 0.10 + Math.cos(angle) * (1.35 + row * 0.18) + row * 0.28;
                double backGap = -0.82 - row * 0.30 - Math.abs(Math.sin(angle)) * 0.34;
                Vec3 targetPos = player.getEyePosition().add(look.scale(backGap)).add(right.scale(side)).add(up.scale(height));

                Vec3 direction = look.add(right.scale(-side * 0.012)).add(up.scale(0.014 + Math.cos(angle) * 0.010)).normalize();
                int delay = 26 + row * 5 + (int) Math.round(Math.abs(slot - 5.5) * 1.2);
                addFlyingSword(player, targetPos, direction, speed, life, delay, damage, level, style, count++, 0);
            }
        }
    }

    /**
     * Builds two wings of three feathers, each feather with 2 swords per level, for 12 per level
     * in all. Along a feather, t runs up to just under 1, and curve = t^0.78 sets how far out and
     * back the point lies. Feather 0 arcs upward, feather 1 less so, and feather 2 downward. At
     * level 1, t is 0.44 and 0.88. Launch waits 44 ticks plus 2 per slot and 3 per feather.
     */
    private static void spawnWingFormation(ServerPlayer player, int level, int style, float damage, double speed, int life, Vec3 look, Vec3 right, Vec3 up) {
        int segmentsPerSide = 2 * Math.max(1, Math.min(3, level));
        int count = 0;
        for (int side : new int[]{-1, 1}) {
            for (int feather = 0; feather < 3; feather++) {
                for (int slot = 0; slot < segmentsPerSide; slot++) {
                    double t = (slot + 1.0) / (segmentsPerSide + 0.28);
                    double curve = Math.pow(t, 0.78);
                    double sideOffset = side * (0.82 + feather * 0.10 + curve * switch (feather) {
                        case 0 -> 3.25 + level * 0.42;
                        case 1 -> 3.00 + level * 0.38;
                        default -> 2.72 + level * 0.34;
                    });
                    double height = switch (feather) {
                        case 0 -> 0.55 + Math.sin(t * Math.PI * 0.62) * (2.20 + level * 0.16);
                        case 1 -> 0.18 + Math.sin(t * Math.PI * 0.58) * (1.30 + level * 0.12);
                        default -> -0.12 - Math.sin(t * Math.PI * 0.55) * (1.18 + level * 0.10);
                    };
                    double back = -0.74 - curve * (1.22 + level * 0.14) - feather * 0.12;
                    Vec3 pointPos = player.getEyePosition().add(look.scale(back)).add(right.scale(sideOffset)).add(up.scale(height));

                    // The sword flies from 86% of the way between shoulder and feather point; the visual starts at the point.
                    double shoulderSide = side * (0.78 + feather * 0.08);
                    double shoulderHeight = switch (feather) {
                        case 0 -> 0.66;
                        case 1 -> 0.20;
                        default -> -0.18;
                    };
                    Vec3 shoulder = player.getEyePosition().add(look.scale(-0.78 - feather * 0.04)).add(right.scale(shoulderSide)).add(up.scale(shoulderHeight));
                    Vec3 bladeStart = shoulder.add(pointPos.subtract(shoulder).scale(0.86));

                    // Swords on each side angle slightly inward, and more so near the shoulder,
                    // where t is small.
                    Vec3 direction = look.add(right.scale(-side * (0.052 + 0.015 * (1.0 - t)))).add(up.scale(feather == 0 ? 0.022 : feather == 2 ? -0.016 : 0.004)).normalize();
                    int delay = 44 + slot * 2 + feather * 3;
                    addFlyingSword(player, bladeStart, pointPos, direction, speed, life, delay, damage, level, style, count++, 1);
                }
            }
        }
    }

    private static void spawnRingFormation(ServerPlayer player, int level, int style, float damage, double speed, int life, Vec3 look, Vec3 right, Vec3 up) {
        // Rings float above the player's head, one per level.
        Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
        flatLook = flatLook.lengthSqr() < 1.0E-5 ? new Vec3(0.0, 0.0, 1.0) : flatLook.normalize();
        int count = 0;

        // Each centre is 1.55 plus 0.30 per ring above the eye. The ring plane uses the horizontal
        // right vector and the flattened look, so it stays level even when the player looks up or
        // down. Ring radius is 1.62 plus 0.72 per ring. Odd rings are turned 15 degrees, so their
        // swords fall between those of the ring below.
        for (int ring = 0; ring < level; ring++) {
            Vec3 center = player.getEyePosition().add(new Vec3(0.0, 1.55 + ring * 0.30, 0.0)).add(flatLook.scale(0.08));
            double radius = 1.62 + ring * 0.72;
            double offset = (ring & 1) == 0 ? 0.0 : Math.PI / 12.0;
            for (int slot = 0; slot < 12; slot++) {
                double angle = offset + Math.PI * 2.0 * slot / 12.0;
                Vec3 targetPos = center.add(right.scale(Math.cos(angle) * radius)).add(flatLook.scale(Math.sin(angle) * radius));
                Vec3 direction = look.add(right.scale(Math.cos(angle) * 0.020)).add(up.scale(0.010 + ring * 0.004)).normalize();
                // Within a ring, swords launch in two groups that step 1 tick apart: slots 0 and 6
                // go first and slots 5 and 11 go last.
                int delay = 28 + ring * 6 + slot % 6;
                addFlyingSword(player, targetPos, direction, speed, life, delay, damage, level, style, count++, 2);
            }
        }
    }

    /**
     * Places up to three rings of 12 swords around the head, each aimed at the centre of a hostile
     * target chosen once here. With no target in range, the swords fly along the look direction.
     * Aiming happens only at spawn; FlyingSword homing then takes over in flight, with a higher
     * turn rate for this formation. Rings launch 8 ticks apart.
     */
    private static void spawnLockFormation(ServerPlayer player, int level, int style, float damage, double speed, int life, Vec3 look, Vec3 right, Vec3 up) {
        int count = flyingSwordCount(level);
        double range = switch (level) {
            case 1 -> 16.0;
            case 2 -> 20.0;
            default -> 24.0;
        };
        LivingEntity target = findLockTarget(player, range);
        Vec3 targetPoint = target == null
                ? null
                : target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);

        for (int index = 0; index < count; index++) {
            int ring = index / 12;
            int slot = index % 12;
            double angle = Math.PI * 2.0 * slot / 12.0 + ring * Math.PI / 12.0;
            double side = Math.cos(angle) * (2.10 + ring * 0.25);
            double height = 0.62 + Math.sin(angle) * (1.42 + ring * 0.14) + ring * 0.18;
            double back = -0.86 - ring * 0.27;
            Vec3 spawnPos = player.getEyePosition().add(look.scale(back)).add(right.scale(side)).add(up.scale(height));
            Vec3 direction = targetPoint == null ? look : targetPoint.subtract(spawnPos).normalize();
            int delay = 31 + ring * 8;
            addFlyingSword(player, spawnPos, direction, speed, life, delay, damage, level, style, index, 3);
        }

        if (target != null) {
            player.serverLevel().playSound(null, target.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.55F, 1.9F);
            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BREEZE_CHARGE, SoundSource.PLAYERS, 0.45F, 1.2F);
        }
    }

    /**
     * Picks a hostile target in front of the player for skills that lock on. A candidate must be
     * within range of the eye, within about 78 degrees of the look direction (dot of at least
     * 0.20), and visible along a block ray. The score is squared distance times 1.35 - 0.70 * dot.
     * A target 10 blocks dead ahead scores 65 and beats one 8 blocks away at the cone edge, which
     * scores 77.4. Returns null when nothing qualifies.
     */
    private static LivingEntity findLockTarget(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        AABB box = player.getBoundingBox().inflate(range);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        for (LivingEntity target : player.serverLevel().getEntitiesOfClass(LivingEntity.class, box, entity -> isHostileSwordTarget(player, entity))) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            Vec3 delta = center.subtract(eye);
            double distanceSqr = delta.lengthSqr();
            if (distanceSqr < 1.0E-5 || distanceSqr > range * range) {
                continue;
            }

            double direction = look.dot(delta.normalize());
            if (direction < 0.20) {
                continue;
            }

            // Prefer enemies ahead and reasonably close.
            double score = distanceSqr * (1.35 - direction * 0.70);
            if (score < bestScore) {
                // The ray is cast only for a candidate that would become the best, so no rays are
                // spent on targets that couldn't win. A blocked candidate is skipped and the
                // previous best is kept.
                BlockHitResult block = player.serverLevel().clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (block.getType() != HitResult.Type.MISS) {
                    continue;
                }
                bestScore = score;
                best = target;
            }
        }
        return best;
    }

    /**
     * Finds the best visible hostile target within range of a point in flight, ranked by squared
     * distance, with the current target's score cut to 55 percent. A current target 10 blocks away
     * scores 55, so a new target must be closer than about 7.4 blocks to take over. Returns null
     * when nothing visible is in range.
     */
    private static LivingEntity findTrackingTarget(ServerPlayer player, Vec3 from, double range, LivingEntity currentTarget) {
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // A cube with sides of 2 * range; the exact sphere test follows.
        AABB box = new AABB(from.x - range, from.y - range, from.z - range, from.x + range, from.y + range, from.z + range);
        for (LivingEntity target : player.serverLevel().getEntitiesOfClass(LivingEntity.class, box, entity -> isHostileSwordTarget(player, entity))) {
            Vec3 point = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            double distance = point.distanceToSqr(from);
            if (distance > range * range || distance < 1.0E-5) {
                continue;
            }
            BlockHitResult block = player.serverLevel().clip(new ClipContext(from, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (block.getType() != HitResult.Type.MISS) {
                continue;
            }
            double score = target == currentTarget ? distance * 0.55 : distance;
            if (score < bestScore) {
                bestScore = score;
                best = target;
            }
        }
        return best;
    }

    /**
     * Checks that a tracked target is still hostile and within range, measured from its feet. A
     * null target fails the instanceof test in isHostileSwordTarget, so callers may pass null.
     */
    private static boolean isTrackingTargetValid(ServerPlayer player, LivingEntity target, Vec3 from, double range) {
        return isHostileSwordTarget(player, target)
                && target.position().distanceToSqr(from) <= range * range;
    }

    /**
     * Homing swords and their bursts go only for entities that implement Enemy, are alive, are not
     * removed, are not the player and are not allied to the player. Other skills use their own
     * filters.
     */
    private static boolean isHostileSwordTarget(ServerPlayer player, LivingEntity target) {
        return target instanceof Enemy
                && target != player
                && target.isAlive()
                && !target.isRemoved()
                && !player.isAlliedTo(target);
    }

    /**
     * Turns the velocity toward desiredDirection while keeping its speed. The unit current
     * direction weighted by 1 - turnRate is added to the unit desired direction weighted by
     * turnRate, and the sum is rescaled. With turnRate 0.42 and a target at a right angle, the
     * heading turns about 36 degrees in one step. A near-zero velocity, desired direction or sum
     * (opposite vectors at rate 0.5) leaves the velocity unchanged.
     */
    private static Vec3 steerVelocity(Vec3 velocity, Vec3 desiredDirection, double turnRate) {
        double speed = velocity.length();
        if (speed < 1.0E-5 || desiredDirection.lengthSqr() < 1.0E-5) {
            return velocity;
        }
        Vec3 current = velocity.normalize().scale(1.0 - turnRate);
        Vec3 desired = desiredDirection.normalize().scale(turnRate);
        Vec3 steered = current.add(desired);
        if (steered.lengthSqr() < 1.0E-5) {
            return velocity;
        }
        return steered.normalize().scale(speed);
    }

    /**
     * Server collision and client visuals start from the same point.
     */
    private static void addFlyingSword(ServerPlayer player, Vec3 pos, Vec3 direction, double speed, int life, int delay, float damage, int level, int style, int index, int formationStyle) {
        addFlyingSword(player, pos, pos, direction, speed, life, delay, damage, level, style, index, formationStyle);
    }

    /**
     * Registers one sword and sends its visual. serverOrigin is where the damage path starts;
     * visualOrigin is where the payload and spark show it, and only wing feathers pass two
     * different points. The direction is normalised so the speed stays as given. Only every third
     * index spawns a spark.
     */
    private static void addFlyingSword(ServerPlayer player, Vec3 serverOrigin, Vec3 visualOrigin, Vec3 direction, double speed, int life, int delay, float damage, int level, int style, int index, int formationStyle) {
        direction = direction.normalize();
        FLYING_SWORDS.add(new FlyingSword(player, serverOrigin, direction.scale(speed), life, delay, damage, level, style, index, formationStyle));
        if (index % 3 == 0) {
            spawnFormationSpark(player.serverLevel(), visualOrigin, style);
        }
        PacketDistributor.sendToPlayersNear(player.serverLevel(), null, visualOrigin.x, visualOrigin.y, visualOrigin.z, 96.0, new FlyingSwordVisualPayload(
                visualOrigin.x, visualOrigin.y, visualOrigin.z, direction.x, direction.y, direction.z, life, delay, level, style, index, formationStyle, player.getId()));
    }

    /**
     * style sets the pitch of the resonance sound; formations 2 and 3 each add one extra sound.
     */
    private static void playFormationSummonSound(ServerPlayer player, int style, int formationStyle, int level) {
        ServerLevel serverLevel = player.serverLevel();
        float pitch = style == 2 ? 0.72F : style == 1 ? 1.34F : 1.05F;
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.48F + 0.06F * level, 0.82F + 0.05F * level);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.78F, pitch + 0.05F * level);
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.42F, 1.25F + 0.07F * level);
        if (formationStyle == 2) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.30F, 1.45F);
        } else if (formationStyle == 3) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.42F, 1.18F);
        }
    }

    /**
     * Draws a flat ring of 18 plus 6 per level points at the feet, with radius 1.0 plus 0.28 per
     * level. Then draws a rising spiral of 16 plus 4 per level points that turns 0.78 radians and
     * climbs 0.075 blocks per point. The particle type follows the sword style.
     */
    private static void spawnMysticFormationParticles(ServerPlayer player, int style, int formationStyle, int level, Vec3 look, Vec3 right, Vec3 up) {
        ServerLevel serverLevel = player.serverLevel();
        Vec3 center = player.position().add(0.0, 0.12, 0.0);
        int ringCount = 18 + level * 6;
        double ringRadius = 1.0 + level * 0.28;
        for (int i = 0; i < ringCount; i++) {
            double angle = Math.PI * 2.0 * i / ringCount;
            double x = center.x + Math.cos(angle) * ringRadius;
            double z = center.z + Math.sin(angle) * ringRadius;
            if (style == 2) {
                serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, x, center.y + 0.04, z, 1, 0.01, 0.02, 0.01, 0.0);
            } else if (style == 1) {
                serverLevel.sendParticles(ParticleTypes.ENCHANT, x, center.y + 0.04, z, 1, 0.01, 0.02, 0.01, 0.0);
            } else {
                serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, center.y + 0.04, z, 1, 0.01, 0.02, 0.01, 0.0);
            }
        }

        for (int i = 0; i < 16 + level * 4; i++) {
            double a = i * 0.78;
            double r = 0.35 + i * 0.025;
            Vec3 p = player.position().add(Math.cos(a) * r, 0.28 + i * 0.075, Math.sin(a) * r);
            if (style == 2) {
                serverLevel.sendParticles(ParticleTypes.PORTAL, p.x, p.y, p.z, 1, 0.01, 0.01, 0.01, 0.01);
            } else if (style == 1) {
                serverLevel.sendParticles(ParticleTypes.ENCHANT, p.x, p.y, p.z, 1, 0.01, 0.01, 0.01, 0.01);
            } else {
                serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0.01, 0.01, 0.01, 0.004);
            }
        }
    }

    /**
     * Registers an expanding ring at the player's feet. It grows by speed each tick until it
     * reaches its radius: level 1 grows 0.65 per tick and takes 7 ticks to reach 4; level 2 grows
     * 0.80 and takes 8 ticks to reach 6; level 3 takes 9 ticks to reach 8.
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
        float damage = baseAttackDamage(player) * switch (level) {
            case 1 -> 0.88F;
            case 2 -> 1.20F;
            default -> 1.55F;
        };
        Vec3 origin = new Vec3(player.getX(), player.getY() + 0.08, player.getZ());

        SHOCKWAVES.add(new Shockwave(player, origin, radius, speed, damage, level));
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.65F, 0.82F - level * 0.05F);
    }

    /**
     * Advances all live skills once. Bells go first; each list then runs its entries'
     * tickAndShouldRemove in order and drops those that return true. Projectile lifetimes, delays
     * and charge phases count calls to this method, while cooldowns and bell end times use level
     * game time.
     */
    public static void tick() {
        tickGoldenBells();
        SWORD_WAVES.removeIf(SwordWave::tickAndShouldRemove);
        FLYING_SWORDS.removeIf(FlyingSword::tickAndShouldRemove);
        SHOCKWAVES.removeIf(Shockwave::tickAndShouldRemove);
        HUNDRED_SWORDS.removeIf(HundredSword::tickAndShouldRemove);
        HUNDRED_SWORD_FINISHERS.removeIf(HundredSwordFinisher::tickAndShouldRemove);
        GETSUGA_WAVES.removeIf(GetsugaWave::tickAndShouldRemove);
    }

    /**
     * Drops every live projectile without running its finish effects, and forgets all cooldowns,
     * selections, combos and active bells.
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
        GETSUGA_WAVES.clear();
        SELECTED_TECHNIQUES.clear();
        SLASH_COMBOS.clear();
        LAST_GETSUGA.clear();
        REFLECTING_GOLDEN_BELL = false;
    }

    /**
     * Sends a hit flash to players within 80 blocks. Style and level are passed as given, so
     * ground waves send 4 plus their level as the style here.
     */
    private static void sendSlashImpact(ServerLevel level, Vec3 point, Vec3 direction, int style, int skillLevel) {
        PacketDistributor.sendToPlayersNear(level, null, point.x, point.y, point.z, 80.0, new SlashImpactVisualPayload(
                point.x, point.y, point.z, direction.x, direction.y, direction.z, style, skillLevel));
    }

    /**
     * Makes a small burst around a flying sword's impact. Every other hostile target whose
     * mid-height point lies within 1.45 blocks of the point takes at least 0.65 damage and a light
     * shove. The target hit directly is left out of the damage, since it was already hurt, but
     * still gets a smaller push. Sounds play only for every third index, which keeps a full
     * formation from stacking dozens of them.
     */
    private static void spawnSwordArrayExplosion(ServerLevel level, ServerPlayer player, Vec3 point, int style, LivingEntity hitTarget, float damage, int index) {
        double radius = 1.45;
        AABB box = new AABB(point.x - radius, point.y - radius, point.z - radius, point.x + radius, point.y + radius, point.z + radius);
        // The box is only a broad filter; the sphere test below decides who is hit.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box, target -> target != hitTarget && isHostileSwordTarget(player, target));
        for (LivingEntity target : targets) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            if (center.distanceToSqr(point) <= radius * radius) {
                SkillDamage.hurt(player, target, Math.max(0.65F, damage));
                pushFromBurst(target, point, 0.22, 0.08);
            }
        }

        if (hitTarget != null) {
            pushFromBurst(hitTarget, point, 0.18, 0.06);
        }
        level.sendParticles(ParticleTypes.FLASH, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION, point.x, point.y, point.z, 2, 0.12, 0.12, 0.12, 0.0);
        level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, 14, 0.34, 0.34, 0.34, 0.18);
        if (style == 2) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y, point.z, 12, 0.34, 0.34, 0.34, 0.05);
        } else if (style == 1) {
            level.sendParticles(ParticleTypes.ENCHANT, point.x, point.y, point.z, 14, 0.34, 0.34, 0.34, 0.10);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 8, 0.24, 0.24, 0.24, 0.08);
        } else {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 16, 0.34, 0.34, 0.34, 0.11);
            level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 6, 0.22, 0.22, 0.22, 0.04);
        }

        if (index % 3 == 0) {
            level.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.30F, 1.52F);
            level.playSound(null, point.x, point.y, point.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.18F, 1.62F);
        }
    }

    /**
     * Follows the same scheme as spawnSwordArrayExplosion for hundred-sword hits, with a 1.70
     * radius, a damage floor of 1, stronger pushes and particles chosen by the formation style.
     */
    private static void spawnHundredSwordExplosion(ServerLevel level, ServerPlayer player, Vec3 point, int style, LivingEntity hitTarget, float damage, int index) {
        double radius = 1.70;
        AABB box = new AABB(point.x - radius, point.y - radius, point.z - radius, point.x + radius, point.y + radius, point.z + radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box, target -> target != hitTarget && isHostileSwordTarget(player, target));
        for (LivingEntity target : targets) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            if (center.distanceToSqr(point) <= radius * radius) {
                SkillDamage.hurt(player, target, Math.max(1.0F, damage));
                pushFromBurst(target, point, 0.30, 0.11);
            }
        }

        if (hitTarget != null) {
            pushFromBurst(hitTarget, point, 0.24, 0.09);
        }

        level.sendParticles(ParticleTypes.FLASH, point.x, point.y, point.z, 2, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION, point.x, point.y, point.z, 4, 0.16, 0.16, 0.16, 0.0);
        level.sendParticles(ParticleTypes.CRIT, point.x, point.y, point.z, 44, 0.46, 0.46, 0.46, 0.22);
        if (style == 1) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y, point.z, 36, 0.42, 0.42, 0.42, 0.06);
            level.sendParticles(ParticleTypes.PORTAL, point.x, point.y, point.z, 20, 0.30, 0.30, 0.30, 0.15);
        } else if (style == 2) {
            level.sendParticles(ParticleTypes.ENCHANT, point.x, point.y, point.z, 40, 0.44, 0.38, 0.44, 0.12);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 20, 0.30, 0.30, 0.30, 0.10);
        } else if (style == 3) {
            level.sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z, 26, 0.38, 0.38, 0.38, 0.08);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 30, 0.38, 0.38, 0.38, 0.13);
        } else {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 36, 0.40, 0.40, 0.40, 0.13);
            level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 20, 0.28, 0.28, 0.28, 0.05);
        }

        if (index % 3 == 0) {
            float pitch = style == 1 ? 0.78F : style == 2 ? 1.42F : 1.12F;
            level.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.46F, pitch);
            level.playSound(null, point.x, point.y, point.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.28F, pitch + 0.20F);
        }
    }

    /**
     * Shoves the target horizontally away from the point, with a fixed vertical kick. A target
     * straight above or below the point has no horizontal direction, so it is pushed toward +z.
     */
    private static void pushFromBurst(LivingEntity target, Vec3 point, double horizontal, double vertical) {
        Vec3 away = target.position().subtract(point);
        Vec3 flat = new Vec3(away.x, 0.0, away.z);
        if (flat.lengthSqr() < 1.0E-5) {
            flat = new Vec3(0.0, 0.0, 1.0);
        }
        flat = flat.normalize().scale(horizontal);
        target.push(flat.x, vertical, flat.z);
    }

    /**
     * Area blast for the finisher. Damage falls linearly from full at the centre to 58 percent at
     * 4.6 blocks, with a floor of 8: with 28 damage, a target 2.3 blocks away takes 28 * (0.58 +
     * 0.21) = 22.1. The push drops from 0.90 at the centre to 0.18 at the edge.
     */
    private static void spawnHundredSwordFinisherImpact(ServerLevel level, ServerPlayer player, Vec3 point, int style, float damage) {
        double radius = 4.6;
        AABB box = new AABB(point.x - radius, point.y - radius, point.z - radius, point.x + radius, point.y + radius, point.z + radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box, target -> isHostileSwordTarget(player, target));
        for (LivingEntity target : targets) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            double distance = Math.sqrt(center.distanceToSqr(point));
            if (distance <= radius) {
                float burstDamage = (float) (damage * (0.58 + 0.42 * (1.0 - distance / radius)));
                SkillDamage.hurt(player, target, Math.max(8.0F, burstDamage));
                pushFromBurst(target, point, 0.72 * (1.0 - distance / radius + 0.25), 0.24);
            }
        }

        level.sendParticles(ParticleTypes.FLASH, point.x, point.y + 0.25, point.z, 3, 0.30, 0.20, 0.30, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION, point.x, point.y + 0.25, point.z, 7, 0.75, 0.28, 0.75, 0.0);
        level.sendParticles(ParticleTypes.CRIT, point.x, point.y + 0.30, point.z, 56, 1.55, 0.48, 1.55, 0.32);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y + 0.30, point.z, 46, 1.45, 0.42, 1.45, 0.18);
        if (style == 1) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y + 0.40, point.z, 52, 1.60, 0.55, 1.60, 0.10);
        } else if (style == 2) {
            level.sendParticles(ParticleTypes.ENCHANT, point.x, point.y + 0.40, point.z, 54, 1.60, 0.55, 1.60, 0.18);
        } else if (style == 3) {
            level.sendParticles(ParticleTypes.FLAME, point.x, point.y + 0.35, point.z, 38, 1.35, 0.40, 1.35, 0.12);
        } else {
            level.sendParticles(ParticleTypes.END_ROD, point.x, point.y + 0.40, point.z, 32, 1.35, 0.45, 1.35, 0.08);
        }

        level.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.0F, style == 1 ? 0.56F : 0.78F);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.82F, style == 2 ? 1.28F : 0.82F);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.55F, 0.60F);
    }

    /**
     * Squared distance from a point to the segment. The point is projected onto the line, the
     * parameter is clamped to 0 to 1 so the ends act as caps, and the distance is taken to that
     * closest point. A segment shorter than about 0.0003 is treated as its start point.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr < 1.0E-7) {
            return point.subtract(start).lengthSqr();
        }
        Vec3 fromStart = point.subtract(start);
        double t = (fromStart.x * segment.x + fromStart.y * segment.y + fromStart.z * segment.z) / lengthSqr;
        t = Math.max(0.0, Math.min(1.0, t));
        Vec3 closest = start.add(segment.scale(t));
        return point.subtract(closest).lengthSqr();
    }

    /**
     * Particle type by sword style: 2 gives portal, 1 gives end rod, and any other style gives
     * sparks. spawnFlyingBurst uses the same mapping with more particles.
     */
    private static void spawnFormationSpark(ServerLevel level, Vec3 pos, int style) {
        if (style == 2) {
            level.sendParticles(ParticleTypes.PORTAL, pos.x, pos.y, pos.z, 3, 0.08, 0.08, 0.08, 0.01);
        } else if (style == 1) {
            level.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, 3, 0.06, 0.06, 0.06, 0.01);
        } else {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y, pos.z, 4, 0.07, 0.07, 0.07, 0.015);
        }
    }

    /**
     * Burst shown where a sword wave strikes a block.
     */
    private static void spawnWaveBurst(ServerLevel level, Vec3 pos) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y, pos.z, 7, 0.14, 0.14, 0.14, 0.05);
    }

    private static void spawnFlyingBurst(ServerLevel level, Vec3 pos, int style) {
        if (style == 2) {
            level.sendParticles(ParticleTypes.PORTAL, pos.x, pos.y, pos.z, 10, 0.22, 0.22, 0.22, 0.10);
        } else if (style == 1) {
            level.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, 7, 0.16, 0.16, 0.16, 0.05);
        } else {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y, pos.z, 9, 0.18, 0.18, 0.18, 0.07);
        }
    }

    /**
     * Last accepted slash for a player: the technique index, the combo stage from 0 to 2, and the
     * game tick it was cast.
     */
    private static final class ComboState {
        private final int technique;
        private final int stage;
        private final long lastTick;

        private ComboState(int technique, int stage, long lastTick) {
            this.technique = technique;
            this.stage = stage;
            this.lastTick = lastTick;
        }
    }

    /**
     * Holds the player object, so tickGoldenBells can check the player and draw pulses without a
     * lookup. endTick is exclusive.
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
     * A ground wave with a charge phase and a travel phase. For CHARGE_TICKS it stays at its start
     * and erupts particles. After that, each tick it moves by velocity, damages every new target
     * inside the curved blade shape once, and ends with finish when its life runs out or a block
     * lies ahead of the blade. The hit set keeps a target from being damaged twice by the same
     * wave.
     */
    private static final class GetsugaWave {
        private static final int CHARGE_TICKS = 8;
        private final int castId;
        private final ServerPlayer owner;
        private Vec3 position;
        private final Vec3 velocity;
        private final Vec3 facing;
        private int life;
        private int chargeTicks;
        private final float damage;
        private final float damageMultiplier;
        private final double width;
        private final double height;
        private final int level;
        private int age;
        private final Set<UUID> hit = new HashSet<>();

        private GetsugaWave(int castId, ServerPlayer owner, Vec3 startPosition, Vec3 velocity, int life, float damage, float damageMultiplier, double width, double height, int level) {
            this.castId = castId;
            this.chargeTicks = CHARGE_TICKS;
            this.owner = owner;
            this.position = startPosition;
            this.velocity = velocity;
            Vec3 flat = new Vec3(velocity.x, 0.0, velocity.z);
            // The facing is the horizontal part of the velocity; a vertical velocity falls back to
            // +z. The blade shape, the push and the wall check all use this facing.
            this.facing = flat.lengthSqr() < 1.0E-5 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
            this.life = life;
            this.damage = damage;
            this.damageMultiplier = damageMultiplier;
            this.width = width;
            this.height = height;
            this.level = level;
        }

        /**
         * life counts moving ticks only, since it is decremented after the charge phase ends. A
         * life of 16 moves the wave 16 times and finishes on the next call, which is 25 calls
         * after the cast once the 8 charge calls are counted.
         */
        private boolean tickAndShouldRemove() {
            if (owner.isRemoved() || !owner.isAlive()) {
                return true;
            }

            age++;
            ServerLevel serverLevel = owner.serverLevel();
            if (chargeTicks > 0) {
                chargeTicks--;
                // Intensity rises from 0.35 + 0.65 / 8 on the first charge call to 1.0 on the
                // last.
                double chargeProgress = 1.0 - chargeTicks / (double) CHARGE_TICKS;
                spawnFloorEruption(serverLevel, 0.35 + 0.65 * chargeProgress);
                if (chargeTicks == 0) {
                    serverLevel.playSound(null, position.x, position.y, position.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.35F, level == 1 ? 0.72F : level == 2 ? 0.56F : 0.90F);
                    serverLevel.playSound(null, position.x, position.y, position.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.42F, level == 3 ? 1.25F : 0.72F);
                }
                return false;
            }

            if (life-- <= 0) {
                finish(serverLevel, position);
                return true;
            }

            Vec3 next = position.add(velocity);
            Vec3 travel = velocity.normalize();
            double floorClipHeight = 0.35;
            Vec3 groundClipStart = position.add(0.0, floorClipHeight, 0.0);
            // The wall check is cast 0.35 above the floor, from the current position to the next
            // one pushed ahead by the blade's front offset, so a wall in front of the blade stops
            // the wave before the blade passes into it.
            Vec3 groundClipEnd = next.add(facing.scale(width * 0.30 + 0.52)).add(0.0, floorClipHeight, 0.0);
            BlockHitResult clip = serverLevel.clip(new ClipContext(groundClipStart, groundClipEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            // The broad search box spans the step, widened by width sideways and reaching from
            // 0.35 below the floor to height above it.
            double searchMinY = Math.min(position.y, next.y) - 0.35;
            double searchMaxY = Math.max(position.y, next.y) + height;
            AABB search = new AABB(
                    Math.min(position.x, next.x) - width,
                    searchMinY,
                    Math.min(position.z, next.z) - width,
                    Math.max(position.x, next.x) + width,
                    searchMaxY,
                    Math.max(position.z, next.z) + width
            );

            // Line of effect is traced from a point a quarter of the height above the base, capped
            // at 3 blocks, so low obstacles between the wave and a target don't shield the target.
            Vec3 sourcePoint = position.add(0.0, Math.min(3.0, height * 0.25), 0.0);
            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class, search, target ->
                    target != owner
                            && target.isAlive()
                            && !owner.isAlliedTo(target)
                            && !hit.contains(target.getUUID())
                            && intersectsGetsuga(target.getBoundingBox(), next, facing, width, height)
                            && SwordWave.hasLineOfEffect(serverLevel, owner, sourcePoint, target.getBoundingBox()));
            // Targets are damaged before the wall check below, so enemies touched on the tick the
            // wave strikes a wall still take the hit.
            for (LivingEntity target : targets) {
                hit.add(target.getUUID());
                SkillDamage.hurtScaled(owner, target, damage, damageMultiplier);
                // Knockback follows the horizontal facing. Level 1 pushes 0.88 sideways and 0.26
                // up; level 3 pushes 1.20 and 0.42.
                target.push(facing.x * (0.72 + 0.16 * level), 0.18 + 0.08 * level, facing.z * (0.72 + 0.16 * level));
                Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
                sendSlashImpact(serverLevel, center, travel, 4 + level, level);
                serverLevel.sendParticles((level == 1 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.REVERSE_PORTAL), center.x, center.y, center.z, 14 + level * 6, 0.45, 0.65, 0.45, 0.08);
                serverLevel.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.90F, level == 2 ? 0.62F : 1.15F);
            }

            if (clip.getType() != HitResult.Type.MISS) {
                // The clip was cast 0.35 up, so its point is lowered back to floor level before
                // finishing.
                Vec3 hitPoint = clip.getLocation().add(0.0, -floorClipHeight, 0.0);
                finish(serverLevel, hitPoint);
                return true;
            }

            spawnTravelParticles(serverLevel, next, facing);
            position = next;
            return false;
        }

        /**
         * Sends particles across the start in a strip up to width * 0.20 to each side, scaled by
         * intensity. Each point swings forward and back by up to 0.45 as age advances. Levels 2
         * and 3 add smoke on even ages.
         */
        private void spawnFloorEruption(ServerLevel serverLevel, double intensity) {
            int count = 8 + level * 4;
            Vec3 right = rightOf(facing);
            for (int i = 0; i < count; i++) {
                double t = (i + 0.5) / count;
                double angle = Math.PI * 2.0 * i / count + age * 0.18;
                double side = (t * 2.0 - 1.0) * width * 0.20 * intensity;
                Vec3 point = position.add(right.scale(side)).add(facing.scale(Math.sin(angle) * 0.45));
                ParticleOptions particle = level == 1 ? ParticleTypes.ELECTRIC_SPARK : level == 2 ? ParticleTypes.FLAME : ParticleTypes.END_ROD;
                serverLevel.sendParticles(particle, point.x, position.y + 0.05, point.z, 1, 0.02, 0.14 + intensity * 0.08, 0.02, 0.025);
            }
            if ((age & 1) == 0 && level >= 2) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, position.x, position.y + 0.18, position.z, 2 + level, width * 0.12, 0.18, width * 0.12, 0.01);
            }
        }

        /**
         * Samples the blade from floor to full height. t sets the height, and sin(pi t)^0.68
         * bulges the middle forward and outward, the same profile intersectsGetsuga uses for hits.
         */
        private void spawnTravelParticles(ServerLevel serverLevel, Vec3 point, Vec3 direction) {
            Vec3 right = rightOf(direction);
            int count = 3 + level;
            for (int i = 0; i < count; i++) {
                double t = (i + 0.5) / count;
                double bladeT = Math.pow(Math.max(0.0, Math.sin(Math.PI * t)), 0.68);
                double side = (t * 2.0 - 1.0) * width * 0.20 * (0.60 + 0.40 * bladeT) * 0.82;
                double forward = width * (0.30 + 0.65 * bladeT) + 0.52;
                Vec3 sample = point.add(right.scale(side)).add(direction.scale(forward)).add(0.0, height * t, 0.0);
                ParticleOptions particle = level == 1 ? ParticleTypes.ELECTRIC_SPARK : level == 2 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD;
                serverLevel.sendParticles(particle, sample.x, sample.y, sample.z, 1, 0.05, 0.08, 0.05, 0.015);
            }
        }

        /**
         * Tells nearby clients that the cast with this castId has ended at point, sending true as
         * the last field and 12 in the field the cast payload fills with life. Then plays a local
         * flash, a smoke or end-rod cloud and an explosion sound.
         */
        private void finish(ServerLevel serverLevel, Vec3 point) {
            PacketDistributor.sendToPlayersNear(serverLevel, null, point.x, point.y, point.z, 128.0,
                    new GetsugaVisualPayload(castId, point.x, point.y, point.z, velocity.x, velocity.y, velocity.z, 12, level, true));
            serverLevel.sendParticles(ParticleTypes.FLASH, point.x, point.y + height * 0.35, point.z, 1, 0.0, 0.0, 0.0, 0.0);
            serverLevel.sendParticles(level == 2 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.END_ROD, point.x, point.y + height * 0.28, point.z, 18 + level * 7, width * 0.32, height * 0.22, width * 0.32, 0.08);
            serverLevel.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.80F + 0.14F * level, 0.78F + 0.08F * level);
        }

        /**
         * Tests an entity box against the blade in front of origin. The box must overlap the
         * vertical span from 0.25 below origin to height above it. The box centre's relative
         * height y sets a bend of sin(pi y)^0.68, and the blade's forward slab and half-width grow
         * with the bend. With width 8 and height 14, a centre halfway up gives bend 1: the slab
         * runs from 5.05 to 8.35 ahead and allows 1.68 sideways. At floor level, bend 0 gives 1.95
         * to 3.15 ahead and 1.04 sideways.
         */
        private static boolean intersectsGetsuga(AABB box, Vec3 origin, Vec3 forward, double width, double height) {
            Vec3 center = new Vec3((box.minX + box.maxX) * 0.5, (box.minY + box.maxY) * 0.5, (box.minZ + box.maxZ) * 0.5);
            Vec3 right = rightOf(forward);
            Vec3 offset = center.subtract(origin);
            double hx = (box.maxX - box.minX) * 0.5;
            double hy = (box.maxY - box.minY) * 0.5;
            double hz = (box.maxZ - box.minZ) * 0.5;
            if (box.maxY < origin.y - 0.25 || box.minY > origin.y + height) {
                return false;
            }

            // forwardHalf and rightHalf are the box's half-extents along each axis, so the tests
            // are interval overlaps rather than point checks.
            double forwardHalf = Math.abs(forward.x) * hx + Math.abs(forward.y) * hy + Math.abs(forward.z) * hz;
            double y = Math.max(0.0, Math.min(1.0, (center.y - origin.y) / Math.max(0.001, height)));
            double bend = Math.pow(Math.max(0.0, Math.sin(Math.PI * y)), 0.68);
            double forwardCenter = offset.dot(forward);
            double centralLine = width * (0.30 + bend * 0.65);
            double rear = centralLine - height * 0.15 * bend - 0.45;
            double front = centralLine + 0.75;
            if (forwardCenter + forwardHalf < rear || forwardCenter - forwardHalf > front) {
                return false;
            }

            double rightHalf = Math.abs(right.x) * hx + Math.abs(right.y) * hy + Math.abs(right.z) * hz;
            double sideDistance = Math.max(0.0, Math.abs(offset.dot(right)) - rightHalf);
            double allowedWidth = width * (0.60 + 0.40 * bend) * 0.20 + 0.08;
            return sideDistance <= allowedWidth;
        }
    }

    /**
     * A straight-moving blade. Each tick it moves by velocity, stops at the first block its step
     * crosses, and damages up to maxHits distinct targets whose boxes meet its style's shape and
     * can be reached by a ray from the blade. It is removed when life runs out, the owner is gone,
     * it hits a block, or the hit cap is reached.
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
        private final int slashSign;
        private final int style;
        private final int comboStage;
        private int age;
        private final Set<UUID> hit = new HashSet<>();

        private SwordWave(ServerPlayer owner, Vec3 position, Vec3 velocity, int life, float damage, double radius, int maxHits, int level, int slashSign, int style, int comboStage) {
            this.owner = owner;
            this.position = position;
            this.velocity = velocity;
            this.life = life;
            this.damage = damage;
            this.radius = radius;
            this.maxHits = maxHits;
            this.level = level;
            this.slashSign = slashSign;
            this.style = style;
            this.comboStage = comboStage;
        }

        private boolean tickAndShouldRemove() {
            // life is tested before it is decremented, so a life of 10 moves the wave 10 times.
            if (life-- <= 0 || owner.isRemoved() || !owner.isAlive()) {
                return true;
            }

            age++;
            ServerLevel serverLevel = owner.serverLevel();
            Vec3 next = position.add(velocity);
            // A block on the step ends the wave before targets are checked, so nothing behind the
            // wall is hit on that tick.
            BlockHitResult clip = serverLevel.clip(new ClipContext(position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (clip.getType() != HitResult.Type.MISS) {
                spawnWaveBurst(serverLevel, clip.getLocation());
                sendSlashImpact(serverLevel, clip.getLocation(), velocity.normalize(), style, level);
                serverLevel.playSound(null, clip.getLocation().x, clip.getLocation().y, clip.getLocation().z, SoundEvents.TRIDENT_HIT_GROUND, SoundSource.PLAYERS, 0.52F, 1.35F + 0.06F * level);
                return true;
            }
            // Broad-phase reach for each style, about five times the radius and slightly more for
            // style 4; intersectsWave applies the exact shape.
            double waveExtent = style == 4 ? radius * 5.50 : style == 5 ? radius * 5.0 : style == 1 ? radius * 5.0 : radius * (4.8 + level * 0.2);
            AABB searchBox = new AABB(Math.min(position.x, next.x) - waveExtent, Math.min(position.y, next.y) - waveExtent, Math.min(position.z, next.z) - waveExtent,
                    Math.max(position.x, next.x) + waveExtent, Math.max(position.y, next.y) + waveExtent, Math.max(position.z, next.z) + waveExtent);

            if ((age & 1) == 0) {
                if (style == 5) {
                    serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, next.x, next.y, next.z, 3 + level, radius * 0.22, radius * 0.20, radius * 0.22, 0.01);
                } else if (style == 4) {
                    serverLevel.sendParticles(ParticleTypes.END_ROD, next.x, next.y, next.z, 2 + level, radius * 0.18, radius * 0.12, radius * 0.18, 0.006);
                } else {
                    serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, next.x, next.y, next.z, 2 + level, radius * 0.20, radius * 0.15, radius * 0.20, 0.015);
                }
                if (age % 4 == 0) {
                    serverLevel.sendParticles(ParticleTypes.END_ROD, next.x, next.y, next.z, 1, radius * 0.08, radius * 0.08, radius * 0.08, 0.002);
                }
            }

            Vec3 travel = velocity.normalize();
            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class, searchBox, target ->
                    target != owner
                            && target.isAlive()
                            && !owner.isAlliedTo(target)
                            && !hit.contains(target.getUUID())
                            && intersectsWave(target.getBoundingBox(), next, travel, radius, level, slashSign, style, comboStage)
                            && hasLineOfEffect(serverLevel, owner, next, target.getBoundingBox()));

            for (LivingEntity target : targets) {
                // Checked before each hit, so a crowded tick can't push the count past the cap;
                // the wave then reports removal after moving.
                if (hit.size() >= maxHits) {
                    break;
                }
                hit.add(target.getUUID());
                SkillDamage.hurt(owner, target, damage);
                Vec3 push = velocity.normalize().scale(0.22 + level * 0.08);
                target.push(push.x, 0.06 + level * 0.03, push.z);
                serverLevel.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 8, 0.30, 0.30, 0.30, 0.12);
                serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), 5 + level * 2, 0.22, 0.28, 0.22, 0.06);
                serverLevel.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.58F, style == 1 ? 1.05F : 1.28F);
                serverLevel.playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.24F, 1.50F + 0.08F * level);
                Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
                sendSlashImpact(serverLevel, center, velocity.normalize(), style, level);
            }

            position = next;
            return hit.size() >= maxHits;
        }

        /**
         * Builds a frame from the travel direction and tests the box against a thin slab reaching
         * 1.85 blocks either side of the blade plane. Style 4 uses a crescent band along right,
         * and style 1 a tapered S-shaped band along up. Style 5 uses a straight bar standing up,
         * or lying across when the sign is negative. Other styles use a straight bar rotated by
         * 11, 18 or 38 degrees times the sign; style 2 at stage 1 adds 45 degrees, so its two
         * blades sit at 83 and 7 degrees.
         */
        private static boolean intersectsWave(AABB box, Vec3 origin, Vec3 forward, double radius, int level, int slashSign, int style, int comboStage) {
            Vec3 right = rightOf(forward);
            Vec3 up = right.cross(forward).normalize();
            Vec3 center = boxCenter(box);
            Vec3 offset = center.subtract(origin);

            double forwardCenter = offset.dot(forward);
            double forwardHalf = projectedExtent(box, forward);
            if (Math.abs(forwardCenter) > 1.85 + forwardHalf + 0.05) {
                return false;
            }

            double rightCenter = offset.dot(right);
            double upCenter = offset.dot(up);
            double rightHalf = projectedExtent(box, right);
            double upHalf = projectedExtent(box, up);
            if (style == 4) {
                double moonLength = radius * (3.85 + level * 0.16);
                double moonThickness = radius * 0.72;
                return curvedBandIntersects(rightCenter, rightHalf, upCenter, upHalf, moonLength, moonThickness, true, radius, level, slashSign);
            }
            if (style == 5) {
                double riftLength = radius * (3.65 + level * 0.18);
                // A negative sign lays the rift horizontally; otherwise it stands vertically.
                if (slashSign < 0) {
                    return Math.abs(rightCenter) <= riftLength + rightHalf + 0.05
                            && Math.abs(upCenter) <= radius * 0.50 + upHalf + 0.05;
                }
                return Math.abs(upCenter) <= riftLength + upHalf + 0.05
                        && Math.abs(rightCenter) <= radius * 0.50 + rightHalf + 0.05;
            }
            if (style == 1) {
                double towerLength = radius * (4.2 + level * 0.10);
                double towerThickness = radius * (0.36 + level * 0.032);
                return curvedBandIntersects(upCenter, upHalf, rightCenter, rightHalf, towerLength, towerThickness, false, radius, level, slashSign);
            }
            double slashBaseAngle = style == 2 ? 38.0 : style == 3 ? 18.0 : 11.0;
            double slashExtraEachHit = style == 2 && comboStage == 1 ? 45.0 : 0.0;
            double diagonalAngle = Math.toRadians(slashBaseAngle * slashSign + slashExtraEachHit);
            double cos = Math.cos(diagonalAngle);
            double sin = Math.sin(diagonalAngle);
            Vec3 u = right.scale(cos).add(up.scale(sin));
            Vec3 v = right.scale(-sin).add(up.scale(cos));
            double uCenter = offset.dot(u);
            double vCenter = offset.dot(v);
            double slashLength = radius * (4.30 + level * 0.16);
            double slashThickness = radius * (0.20 + level * 0.04);
            // The bar is tested in its own rotated axes u and v, with the box's half-extents
            // projected onto each axis.
            return Math.abs(uCenter) <= slashLength + projectedExtent(box, u) + 0.05
                    && Math.abs(vCenter) <= slashThickness + projectedExtent(box, v) + 0.05;
        }

        /**
         * Samples 13 evenly spaced points over the part of the box's extent that lies inside the
         * band's length, and returns true if any sample's side interval overlaps the band there. A
         * crescent bows its centre line by radius * 0.90 at the middle, falling to 0 at the ends,
         * in the direction of slashSign, with constant thickness. Otherwise the centre line
         * follows a sine from one side to the other, and the thickness tapers as sin(pi t)^0.58,
         * never below 5 percent.
         */
        private static boolean curvedBandIntersects(double alongAxis, double alongHalf, double sideAxis, double sideHalf, double length, double baseThickness, boolean crescent, double radius, int level, int slashSign) {
            double min = Math.max(-length, alongAxis - alongHalf);
            double max = Math.min(length, alongAxis + alongHalf);
            if (min > max) {
                return false;
            }

            for (int i = 0; i <= 12; i++) {
                double u = min + (max - min) * i / 12.0;
                double normalized = u / Math.max(0.001, length);
                double sliceCenter;
                double thickness;
                if (crescent) {
                    sliceCenter = radius * 0.90 * (1.0 - normalized * normalized) * slashSign;
                    thickness = baseThickness;
                } else {
                    double t = Math.max(0.0, Math.min(1.0, (u + length) / (2.0 * length)));
                    double blade = Math.max(0.05, Math.pow(Math.sin(Math.PI * t), 0.58));
                    sliceCenter = radius * (0.30 + level * 0.04) * Math.sin(Math.PI * (t - 0.5)) * 0.70 * slashSign;
                    thickness = baseThickness * blade;
                }
                if (Math.abs(sideAxis - sliceCenter) <= sideHalf + thickness + 0.05) {
                    return true;
                }
            }
            return false;
        }

        private static Vec3 boxCenter(AABB box) {
            return new Vec3(
                    (box.minX + box.maxX) * 0.5,
                    (box.minY + box.maxY) * 0.5,
                    (box.minZ + box.maxZ) * 0.5
            );
        }

        /**
         * Half-width of the box projected onto a unit axis: each half-extent times the absolute
         * value of that axis component, summed.
         */
        private static double projectedExtent(AABB box, Vec3 axis) {
            double dx = (box.maxX - box.minX) * 0.5;
            double dy = (box.maxY - box.minY) * 0.5;
            double dz = (box.maxZ - box.minZ) * 0.5;
            return Math.abs(axis.x) * dx + Math.abs(axis.y) * dy + Math.abs(axis.z) * dz;
        }

        /**
         * Returns true if a block ray from origin reaches any of seven points on the target: its
         * centre or the centres of its six faces, pulled 0.02 inward so the rays end inside the
         * box. One clear ray is enough, so a target partly behind cover can still be hit.
         */
        private static boolean hasLineOfEffect(ServerLevel level, ServerPlayer owner, Vec3 origin, AABB targetBox) {
            Vec3 center = boxCenter(targetBox);
            double inset = 0.02;
            double hx = Math.max(0.0, (targetBox.maxX - targetBox.minX) * 0.5 - inset);
            double hy = Math.max(0.0, (targetBox.maxY - targetBox.minY) * 0.5 - inset);
            double hz = Math.max(0.0, (targetBox.maxZ - targetBox.minZ) * 0.5 - inset);
            Vec3[] points = new Vec3[] {
                    center,
                    center.add(hx, 0.0, 0.0),
                    center.add(-hx, 0.0, 0.0),
                    center.add(0.0, hy, 0.0),
                    center.add(0.0, -hy, 0.0),
                    center.add(0.0, 0.0, hz),
                    center.add(0.0, 0.0, -hz)
            };

            for (Vec3 point : points) {
                BlockHitResult block = level.clip(new ClipContext(origin, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                if (block.getType() == HitResult.Type.MISS) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A formation sword. It waits out its launch delay, then flies with homing for up to life
     * ticks. On hitting a block it bursts with 20 percent damage nearby. On the first hostile
     * target its swept step touches, it deals full damage to that target plus the same 20 percent
     * burst to others close by, and is removed.
     */
    private static final class FlyingSword {
        private final ServerPlayer owner;
        private Vec3 position;
        private Vec3 velocity;
        private int life;
        private int delay;
        private final float damage;
        private final int level;
        private final int style;
        private final int index;
        private final int formationStyle;
        private LivingEntity target;
        private int flightAge;
        private boolean launchSoundPlayed;

        private FlyingSword(ServerPlayer owner, Vec3 position, Vec3 velocity, int life, int delay, float damage, int level, int style, int index, int formationStyle) {
            this.owner = owner;
            this.position = position;
            this.velocity = velocity;
            this.life = life;
            this.delay = delay;
            this.damage = damage;
            this.level = level;
            this.style = style;
            this.index = index;
            this.formationStyle = formationStyle;
        }

        private boolean tickAndShouldRemove() {
            if (owner.isRemoved() || !owner.isAlive()) {
                return true;
            }

            if (delay > 0) {
                delay--;
                // During the wing formation's wait, every 12th sword plays a charge sound 9 ticks
                // before launch.
                if (formationStyle == 1 && delay == 9 && index % 12 == 0) {
                    ServerLevel serverLevel = owner.serverLevel();
                    serverLevel.playSound(null, owner.blockPosition(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.42F, style == 2 ? 0.78F : style == 1 ? 1.32F : 1.05F);
                    serverLevel.playSound(null, owner.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.10F, 1.72F);
                }
                if (delay == 0) {
                    playLaunchSound();
                }
                return false;
            }

            // Covers a sword created with no delay, which skips the branch above.
            if (!launchSoundPlayed) {
                playLaunchSound();
            }

            if (life-- <= 0) {
                return true;
            }

            ServerLevel serverLevel = owner.serverLevel();
            flightAge++;
            updateTracking();
            Vec3 next = position.add(velocity);
            BlockHitResult clip = serverLevel.clip(new ClipContext(position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (clip.getType() != HitResult.Type.MISS) {
                spawnFlyingBurst(serverLevel, clip.getLocation(), style);
                spawnSwordArrayExplosion(serverLevel, owner, clip.getLocation(), style, null, damage * 0.20F, index);
                return true;
            }
            // The hit radius is 0.61 to 0.73 by level. A target counts when its mid-height point
            // lies within that radius plus 45 percent of its width of this tick's path, and only
            // the first entity returned is hit.
            double hitRadius = 0.55 + level * 0.06;
            AABB sweep = new AABB(
                    Math.min(position.x, next.x) - hitRadius,
                    Math.min(position.y, next.y) - hitRadius,
                    Math.min(position.z, next.z) - hitRadius,
                    Math.max(position.x, next.x) + hitRadius,
                    Math.max(position.y, next.y) + hitRadius,
                    Math.max(position.z, next.z) + hitRadius
            );
            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class, sweep, target ->
                    isHostileSwordTarget(owner, target)
                            && distanceToSegmentSqr(target.position().add(0.0, target.getBbHeight() * 0.5, 0.0), position, next) <= Math.pow(hitRadius + target.getBbWidth() * 0.45, 2.0));
            if (!targets.isEmpty()) {
                LivingEntity target = targets.get(0);
                SkillDamage.hurt(owner, target, damage);
                Vec3 push = velocity.normalize().scale(0.18 + level * 0.04);
                target.push(push.x, 0.04, push.z);
                Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
                spawnFlyingBurst(serverLevel, center, style);
                spawnSwordArrayExplosion(serverLevel, owner, center, style, target, damage * 0.20F, index);
                serverLevel.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.55F, 1.30F + 0.08F * level);
                return true;
            }

            position = next;
            return false;
        }

        /**
         * Drops an invalid target, searches again on the first flight tick and then every 4 ticks,
         * staggered by index, and steers toward where the target will be. Lead is 0.45 times the
         * ticks needed to reach it, capped at 6: at 12 blocks and speed 1.3 that is 2.7 ticks of
         * the target's movement. Turn rate is 0.30 plus 0.06 per level, plus 0.08 for the lock
         * formation, capped at 0.62.
         */
        private void updateTracking() {
            double trackingRange = 24.0 + level * 8.0;
            if (!isTrackingTargetValid(owner, target, position, trackingRange)) {
                target = null;
            }
            int searchInterval = 4;
            if (flightAge == 1 || (flightAge + index) % searchInterval == 0) {
                target = findTrackingTarget(owner, position, trackingRange, target);
            }
            if (target == null) {
                return;
            }

            double speed = velocity.length();
            Vec3 targetPoint = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            double distance = targetPoint.distanceTo(position);
            double lead = Math.min(6.0, distance / Math.max(0.01, speed)) * 0.45;
            targetPoint = targetPoint.add(target.getDeltaMovement().scale(lead));
            Vec3 desired = targetPoint.subtract(position);
            double turnRate = 0.30 + level * 0.06 + (formationStyle == 3 ? 0.08 : 0.0);
            velocity = steerVelocity(velocity, desired, Math.min(0.62, turnRate));
        }

        /**
         * The flag is set even when this sword stays silent, so the fallback in
         * tickAndShouldRemove doesn't call again. One sword in 6, or one in 12 for the lock
         * formation, plays the sounds.
         */
        private void playLaunchSound() {
            launchSoundPlayed = true;
            boolean shouldPlay = formationStyle == 3 ? index % 12 == 0 : index % 6 == 0;
            if (!shouldPlay) {
                return;
            }

            ServerLevel serverLevel = owner.serverLevel();
            float pitch = style == 2 ? 0.82F : style == 1 ? 1.32F : 1.05F;
            serverLevel.playSound(null, owner.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.48F, pitch + 0.03F * level);
            serverLevel.playSound(null, owner.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.38F, 1.25F + 0.06F * level);
            if (formationStyle == 3) {
                serverLevel.playSound(null, owner.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.35F, 1.65F + 0.08F * (index / 12));
            }
        }
    }

    /**
     * The volley's finisher goes through three phases counted in calls. First it waits preDelay
     * ticks. Then it charges for 12 ticks at a start point 5 blocks ahead of the cast eye. Then it
     * flies at 2.5 blocks per tick with homing. It ends with an area blast on the nearest hostile
     * target near its path, on a block, after 40 flight ticks, or within one step of its target
     * point.
     */
    private static final class HundredSwordFinisher {
        private final ServerPlayer owner;
        private final Vec3 origin;
        private final Vec3 forward;
        private Vec3 target;
        private LivingEntity lockedTarget;
        private Vec3 position;
        private Vec3 velocity;
        private final int style;
        private final float damage;
        private int preDelay;
        private int chargeTicks;
        private int flightTicks;

        private HundredSwordFinisher(ServerPlayer owner, Vec3 origin, Vec3 forward, Vec3 target, LivingEntity lockedTarget, int style, int preDelay, float damage) {
            // -1 means charging hasn't begun; the last preDelay tick sets it to 12.
            this.chargeTicks = -1;
            this.owner = owner;
            this.origin = origin;
            this.forward = forward;
            this.target = target;
            this.lockedTarget = lockedTarget;
            this.style = style;
            this.preDelay = preDelay;
            this.damage = damage;
        }

        private boolean tickAndShouldRemove() {
            if (owner.isRemoved() || !owner.isAlive()) {
                return true;
            }

            ServerLevel level = owner.serverLevel();
            if (preDelay > 0) {
                preDelay--;
                if (preDelay == 0) {
                    chargeTicks = 12;
                    // The lock taken at cast time is kept if the target is still hostile.
                    // Otherwise a new lock is sought from the player's current view, and the aim
                    // point follows it.
                    if (lockedTarget == null || !isHostileSwordTarget(owner, lockedTarget)) {
                        lockedTarget = findLockTarget(owner, 72.0);
                    }
                    if (lockedTarget != null && isHostileSwordTarget(owner, lockedTarget)) {
                        target = lockedTarget.position().add(0.0, lockedTarget.getBbHeight() * 0.55, 0.0);
                    }
                    position = hundredSwordFinisherStart(origin, forward);
                    Vec3 delta = target.subtract(position);
                    velocity = (delta.lengthSqr() < 1.0E-5 ? forward : delta.normalize()).scale(2.50);
                    // Sends 58 in the field where flight updates send -1 and the finish sends 0.
                    PacketDistributor.sendToPlayersNear(level, null, origin.x, origin.y, origin.z, 128.0, new HundredSwordVisualPayload(
                            origin.x, origin.y, origin.z, forward.x, forward.y, forward.z, target.x, target.y, target.z, style, 58, true));
                    level.playSound(null, owner.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.86F, style == 1 ? 0.55F : style == 2 ? 1.48F : 0.92F);
                    level.playSound(null, owner.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.22F, style == 1 ? 0.62F : 1.32F);
                }
                return false;
            }

            if (chargeTicks > 0) {
                chargeTicks--;
                if ((chargeTicks & 3) == 0) {
                    level.sendParticles(style == 1 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD, position.x, position.y, position.z, 6, 0.45, 0.45, 0.45, 0.02);
                }
                if (chargeTicks == 0) {
                    level.playSound(null, position.x, position.y, position.z, SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 0.44F, style == 1 ? 0.60F : 0.92F);
                }
                return false;
            }

            flightTicks++;
            // In flight, the target is rechecked every tick and searched again on the first tick
            // and every 12th. The heading is steered at rate 0.42, with a lead of 0.38 times the
            // ticks to reach the target, capped at 5. Steering keeps the speed at 2.5, so a target
            // 10 blocks away gives 4 ticks and a lead of 1.52 ticks of its movement.
            if (!isTrackingTargetValid(owner, lockedTarget, position, 72.0)) {
                lockedTarget = null;
            }
            if (flightTicks == 1 || flightTicks % 12 == 0) {
                lockedTarget = findTrackingTarget(owner, position, 72.0, lockedTarget);
            }
            if (lockedTarget != null) {
                Vec3 aimPoint = lockedTarget.position().add(0.0, lockedTarget.getBbHeight() * 0.55, 0.0);
                double lead = Math.min(5.0, aimPoint.distanceTo(position) / velocity.length()) * 0.38;
                Vec3 desired = aimPoint.add(lockedTarget.getDeltaMovement().scale(lead)).subtract(position);
                velocity = steerVelocity(velocity, desired, 0.42);
                target = aimPoint;
            }
            Vec3 next = position.add(velocity);
            BlockHitResult block = level.clip(new ClipContext(position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            Vec3 segmentEnd = block.getType() == HitResult.Type.MISS ? next : block.getLocation();
            // Candidates are targets within 1.80 plus half their width of the step, which ends at
            // a wall if one is hit. The nearest to the current position with a clear line wins.
            // Entity hits are resolved before the block hit, so a target in front of a wall takes
            // the blast at its own centre.
            AABB sweep = new AABB(position, segmentEnd).inflate(2.25);
            LivingEntity hitTarget = null;
            double hitDistance = Double.POSITIVE_INFINITY;
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, sweep, target -> isHostileSwordTarget(owner, target))) {
                Vec3 center = entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
                double radius = 1.80 + entity.getBbWidth() * 0.50;
                if (distanceToSegmentSqr(center, position, segmentEnd) > radius * radius) {
                    continue;
                }
                if (!SwordWave.hasLineOfEffect(level, owner, position, entity.getBoundingBox())) {
                    continue;
                }
                double distance = center.distanceToSqr(position);
                if (distance < hitDistance) {
                    hitDistance = distance;
                    hitTarget = entity;
                }
            }
            if (hitTarget != null) {
                Vec3 impact = hitTarget.position().add(0.0, hitTarget.getBbHeight() * 0.55, 0.0);
                finish(level, impact);
                return true;
            }
            if (block.getType() != HitResult.Type.MISS) {
                finish(level, segmentEnd);
                return true;
            }

            position = next;
            // Each flight tick sends the current velocity, the next point, and -1 in that field.
            PacketDistributor.sendToPlayersNear(level, null, origin.x, origin.y, origin.z, 128.0, new HundredSwordVisualPayload(
                    origin.x, origin.y, origin.z, velocity.x, velocity.y, velocity.z, next.x, next.y, next.z, style, -1, true));
            if ((flightTicks & 1) == 0) {
                level.sendParticles(style == 1 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD, next.x, next.y, next.z, 3, 0.28, 0.28, 0.28, 0.02);
            }
            // Within one step of the target point, the finisher blasts there instead of flying
            // past it.
            if (flightTicks >= 40 || next.distanceToSqr(target) <= velocity.lengthSqr()) {
                finish(level, next);
                return true;
            }
            return false;
        }

        /**
         * Deals the blast and sends a final payload with 0 in that field and the impact point.
         */
        private void finish(ServerLevel level, Vec3 point) {
            spawnHundredSwordFinisherImpact(level, owner, point, style, damage);
            PacketDistributor.sendToPlayersNear(level, null, origin.x, origin.y, origin.z, 128.0, new HundredSwordVisualPayload(
                    origin.x, origin.y, origin.z, forward.x, forward.y, forward.z, point.x, point.y, point.z, style, 0, true));
        }
    }

    /**
     * Five blocks along forward and 0.28 up from the cast eye.
     */
    private static Vec3 hundredSwordFinisherStart(Vec3 origin, Vec3 forward) {
        Vec3 right = rightOf(forward);
        Vec3 up = right.cross(forward).normalize();
        return origin.add(forward.scale(5.0)).add(up.scale(0.28));
    }

    /**
     * One sword of the volley. Like FlyingSword, it waits, flies with homing, and ends on a block
     * or on its first hostile target. It differs in that it tracks within 72 blocks, searches
     * every 12 ticks, and bursts with 30 percent damage over 1.70 blocks.
     */
    private static final class HundredSword {
        private final ServerPlayer owner;
        private Vec3 position;
        private Vec3 velocity;
        private int life;
        private int delay;
        private final float damage;
        private final int style;
        private final int index;
        private LivingEntity target;
        private int flightAge;
        private boolean launchSoundPlayed;

        private HundredSword(ServerPlayer owner, Vec3 position, Vec3 velocity, int life, int delay, float damage, int style, int index, LivingEntity target) {
            this.owner = owner;
            this.position = position;
            this.velocity = velocity;
            this.life = life;
            this.delay = delay;
            this.damage = damage;
            this.style = style;
            this.index = index;
            this.target = target;
        }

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
            flightAge++;
            updateTracking();
            Vec3 next = position.add(velocity);
            BlockHitResult clip = level.clip(new ClipContext(position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (clip.getType() != HitResult.Type.MISS) {
                spawnHundredSwordExplosion(level, owner, clip.getLocation(), style, null, damage * 0.30F, index);
                return true;
            }

            double radius = 0.46;
            AABB sweep = new AABB(
                    Math.min(position.x, next.x) - radius,
                    Math.min(position.y, next.y) - radius,
                    Math.min(position.z, next.z) - radius,
                    Math.max(position.x, next.x) + radius,
                    Math.max(position.y, next.y) + radius,
                    Math.max(position.z, next.z) + radius
            );
            // Hit test along this tick's step, with radius 0.46 plus 42 percent of the target's
            // width.
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, sweep, target ->
                    isHostileSwordTarget(owner, target)
                            && distanceToSegmentSqr(target.position().add(0.0, target.getBbHeight() * 0.5, 0.0), position, next) <= Math.pow(radius + target.getBbWidth() * 0.42, 2.0));
            if (!targets.isEmpty()) {
                LivingEntity target = targets.get(0);
                SkillDamage.hurt(owner, target, damage);
                Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
                spawnHundredSwordExplosion(level, owner, center, style, target, damage * 0.30F, index);
                return true;
            }

            position = next;
            return false;
        }

        private void updateTracking() {
            double trackingRange = 72.0;
            if (!isTrackingTargetValid(owner, target, position, trackingRange)) {
                target = null;
            }
            // Staggered by index, so about one sword in twelve searches on any given tick.
            if (flightAge == 1 || (flightAge + index) % 12 == 0) {
                target = findTrackingTarget(owner, position, trackingRange, target);
            }
            if (target == null) {
                return;
            }

            double speed = velocity.length();
            Vec3 targetPoint = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            // Lead is 0.38 times the ticks needed to reach the target, capped at 5 ticks.
            double lead = Math.min(5.0, targetPoint.distanceTo(position) / Math.max(0.01, speed)) * 0.38;
            Vec3 desired = targetPoint.add(target.getDeltaMovement().scale(lead)).subtract(position);
            velocity = steerVelocity(velocity, desired, 0.42);
        }

        /**
         * Only every tenth sword, 10 of the 100, plays launch sounds.
         */
        private void playLaunchSound() {
            launchSoundPlayed = true;
            if (index % 10 != 0) {
                return;
            }

            ServerLevel level = owner.serverLevel();
            float pitch = style == 1 ? 0.72F : style == 2 ? 1.52F : style == 3 ? 0.95F : 1.18F;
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
     * A ring expanding from where it was cast. Each tick the radius grows by speed. Any non-allied
     * living entity whose horizontal distance lies in the band just swept, widened by thickness,
     * is hit once and pushed outward. The ring is removed when its radius reaches maxRadius.
     */
    private static final class Shockwave {
        private final ServerPlayer owner;
        private final Vec3 center;
        private final double maxRadius;
        private final double speed;
        private final float damage;
        private final int level;
        private final Set<UUID> hit = new HashSet<>();
        private double radius;

        private Shockwave(ServerPlayer owner, Vec3 center, double maxRadius, double speed, float damage, int level) {
            this.radius = 0.0;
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

            ServerLevel serverLevel = owner.serverLevel();
            double previous = radius;
            radius += speed;
            // Vertical reach is from 2 blocks below to 3 above the centre; only horizontal
            // distance is tested below.
            AABB search = new AABB(center.x - radius, center.y - 2.0, center.z - radius, center.x + radius, center.y + 3.0, center.z + radius);
            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class, search, target -> target != owner && target.isAlive() && !hit.contains(target.getUUID()) && !owner.isAlliedTo(target));
            for (LivingEntity target : targets) {
                double dx = target.getX() - center.x;
                double dz = target.getZ() - center.z;
                double distance = Math.sqrt(dx * dx + dz * dz);
                double thickness = Math.max(0.8, target.getBbWidth() * 0.8);
                // thickness is at least 0.8, so the swept bands overlap from one tick to the next.
                // A level 1 ring (0.65 per tick) reaches a target 2 blocks out on its second tick,
                // when the radius is 1.3 and 1.3 + 0.8 >= 2.
                if (distance > previous - thickness && distance <= radius + thickness) {
                    hit.add(target.getUUID());
                    SkillDamage.hurt(owner, target, damage);
                    // A target exactly at the centre has no outward direction and gets only the
                    // upward kick.
                    double invDistance = distance > 0.0001 ? 1.0 / distance : 0.0;
                    double push = 0.55 + level * 0.20;
                    target.push(dx * invDistance * push, 0.16 + level * 0.06, dz * invDistance * push);
                }
            }

            // The particle count grows with the ring: 10 at first, 56 at radius 8.
            int particles = Math.max(10, (int) (radius * 7.0));
            for (int i = 0; i < particles; i++) {
                double angle = Math.PI * 2.0 * i / particles;
                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                serverLevel.sendParticles(ParticleTypes.CLOUD, x, center.y + 0.06, z, 1, 0.02, 0.02, 0.02, 0.01);
            }

            return radius >= maxRadius;
        }
    }
}
