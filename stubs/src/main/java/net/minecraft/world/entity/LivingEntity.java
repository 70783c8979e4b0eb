// Stand-in for Minecraft 1.21.1 (not the game): an entity with health, hands and attack damage that can be hurt and die.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private final float maxHealth;
    private final float baseAttackDamage;
    private float health;
    private float lastHurt;
    public int invulnerableTime;

    protected LivingEntity(Level level, float width, float height, float maxHealth, float baseAttackDamage) {
        super(level, width, height);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
        this.baseAttackDamage = baseAttackDamage;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        hands.put(hand, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /** The base value plus what the held item adds (a sword's attack damage). */
    public double getAttributeValue(Holder<Attribute> attribute) {
        if (attribute != Attributes.ATTACK_DAMAGE) {
            throw new IllegalArgumentException("The stand-in knows only attack damage");
        }
        return baseAttackDamage + (getMainHandItem().getItem() instanceof SwordItem sword ? sword.getAttackDamageBonus() : 0.0F);
    }

    /**
     * As in the game: nothing when dead; else the incoming-damage event may change the amount and the invulnerability
     * ticks (20 by default) or cancel the hit. While more than 10 of those ticks are left, only a hit above the last one
     * lands, by the difference; else the whole amount lands and the event's ticks start. At 0 health the entity dies.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive()) {
            return false;
        }
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled() || invulnerableTime > 10 && event.getAmount() <= lastHurt) {
            return false;
        }
        float damage = invulnerableTime > 10 ? event.getAmount() - lastHurt : event.getAmount();
        if (invulnerableTime <= 10) {
            invulnerableTime = event.getInvulnerabilityTicks();
        }
        lastHurt = event.getAmount();
        health = Math.max(0.0F, health - damage);
        if (health <= 0.0F) {
            discard();
        }
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
    }
}
