// Stand-in for Minecraft 1.21.1 (not the game): the sounds the mod plays (three of them are holders, as in the game).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = sound("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = sound("amethyst_block_resonate");
    public static final SoundEvent ANVIL_HIT = sound("anvil_hit");
    public static final SoundEvent ANVIL_LAND = sound("anvil_land");
    public static final SoundEvent BEACON_ACTIVATE = sound("beacon_activate");
    public static final SoundEvent BEACON_DEACTIVATE = sound("beacon_deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = sound("beacon_power_select");
    public static final SoundEvent BELL_RESONATE = sound("bell_resonate");
    public static final SoundEvent BREEZE_CHARGE = sound("breeze_charge");
    public static final SoundEvent BREEZE_INHALE = sound("breeze_inhale");
    public static final SoundEvent BREEZE_SHOOT = sound("breeze_shoot");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = sound("enchantment_table_use");
    public static final SoundEvent ENDERMAN_TELEPORT = sound("enderman_teleport");
    public static final SoundEvent EVOKER_CAST_SPELL = sound("evoker_cast_spell");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = sound("evoker_prepare_summon");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = sound("experience_orb_pickup");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = sound("firework_rocket_blast");
    /**
     * A direct holder here; the game's is a reference holder to the registered sound.
     */
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(sound("generic_explode"));
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = sound("lightning_bolt_impact");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = sound("player_attack_sweep");
    public static final SoundEvent SHIELD_BLOCK = sound("shield_block");
    public static final SoundEvent TRIDENT_HIT = sound("trident_hit");
    public static final SoundEvent TRIDENT_HIT_GROUND = sound("trident_hit_ground");
    public static final SoundEvent TRIDENT_RETURN = sound("trident_return");
    public static final Holder<SoundEvent> TRIDENT_THUNDER = Holder.direct(sound("trident_thunder"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(sound("ui_button_click"));
    public static final SoundEvent WARDEN_SONIC_BOOM = sound("warden_sonic_boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = sound("warden_sonic_charge");

    private SoundEvents() {
    }

    /**
     * Ids here are the constant's name in lower case, such as minecraft:anvil_hit, and nothing is
     * registered; the game's ids use dotted paths like block.anvil.hit.
     */
    private static SoundEvent sound(String name) {
        return new SoundEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
