/*
 * Covers runes used by hand, which inscribe a technique or set a flying-sword formation on the
 * main-hand weapon, and the same runes in an anvil, where the host's AnvilUpdateEvent carries the
 * output, level cost and rune count. Setting a formation removes the others, and gold flying
 * swords are added only when the weapon has no sword type yet.
 */
package tw.solnerel.weaponarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.solnerel.weaponarts.enchantment.ModEnchantments.*;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import org.junit.jupiter.api.Test;

import tw.solnerel.weaponarts.registry.ModItems;

class RuneAndAnvilTest {
    private final Arena arena = new Arena();
    /**
     * The iron sword Arena put in the main hand; JUnit builds a new instance per test, so each
     * test starts from a bare sword, and later hold calls don't change this reference.
     */
    private final ItemStack sword = arena.player.getMainHandItem();

    private ItemStack useFromOffhand(ItemStack rune) {
        arena.player.setItemInHand(InteractionHand.OFF_HAND, rune);
        rune.use(arena.host.level, arena.player, InteractionHand.OFF_HAND);
        return rune;
    }

    @Test
    void techniqueRuneInscribesTheWeaponInTheOtherHandAndIsSpent() {
        ItemStack rune = useFromOffhand(new ItemStack(ModItems.SWORD_WAVE_RUNE.get(), 2));
        assertEquals(1, arena.level(sword, SWORD_WAVE));
        assertEquals(1, rune.getCount());
        assertEquals("Inscribed Sword Wave I", arena.message());

        arena.hold(ItemStack.EMPTY);
        // With an empty main hand nothing is inscribed and the rune stays at 1.
        useFromOffhand(rune);
        assertEquals("Hold the item to inscribe in your other hand", arena.message());
        assertEquals(1, rune.getCount());
    }

    @Test
    void techniqueRuneStopsAtTheDataMaxLevelAndCreativeKeepsIt() {
        arena.learn(GETSUGA_TENSHO, 2);
        // In creative mode the rune raises Getsuga from 2 to its maximum of 3 without being spent.
        arena.player.getAbilities().instabuild = true;
        ItemStack rune = useFromOffhand(new ItemStack(ModItems.GETSUGA_TENSHO_RUNE.get()));
        assertEquals(3, arena.level(sword, GETSUGA_TENSHO));
        assertEquals(1, rune.getCount());

        arena.player.getAbilities().instabuild = false;
        // Back in survival, a rune at the maximum is refused and again not spent.
        useFromOffhand(rune);
        assertEquals("This technique is already at its maximum level", arena.message());
        assertEquals(3, arena.level(sword, GETSUGA_TENSHO));
        assertEquals(1, rune.getCount());
    }

    @Test
    void formationRuneLeavesOnlyTheChosenFormationAndAddsGoldWhenNoTrajectory() {
        arena.learn(FLYING_FORMATION_BACK, 1).learn(FLYING_FORMATION_WINGS, 1);
        ItemStack rune = useFromOffhand(new ItemStack(ModItems.FLYING_FORMATION_RING_RUNE.get()));
        // Back and wings both go, ring and level-1 gold are added, and the lone rune is spent.
        assertEquals(0, arena.level(sword, FLYING_FORMATION_BACK) + arena.level(sword, FLYING_FORMATION_WINGS));
        assertEquals(1, arena.level(sword, FLYING_FORMATION_RING));
        assertEquals(1, arena.level(sword, FLYING_SWORD_GOLD));
        assertEquals(0, rune.getCount());
        assertEquals("Formation set: Formation: Ring", arena.message());

        ItemStack voidSword = arena.hold(new ItemStack(Items.IRON_SWORD));
        arena.learn(FLYING_SWORD_VOID, 2);
        useFromOffhand(new ItemStack(ModItems.FLYING_FORMATION_LOCK_RUNE.get()));
        assertEquals(1, arena.level(voidSword, FLYING_FORMATION_LOCK));
        // A weapon that already has void swords gets the lock formation but no gold, and keeps
        // void at 2.
        assertEquals(0, arena.level(voidSword, FLYING_SWORD_GOLD));
        assertEquals(2, arena.level(voidSword, FLYING_SWORD_VOID));
    }

    @Test
    void anvilRaisesATechniqueOrSwapsTheFormation() {
        AnvilUpdateEvent technique = arena.host.anvil(arena.player, sword, new ItemStack(ModItems.MOON_SLASH_RUNE.get()));
        assertEquals(1, arena.level(technique.getOutput(), MOON_SLASH));
        assertEquals(0, arena.level(sword, MOON_SLASH));
        // Level 0 to 1 costs 4 levels and one rune; the input sword is left unchanged.
        assertEquals(4, technique.getCost());
        assertEquals(1, technique.getMaterialCost());

        arena.learn(FLYING_FORMATION_BACK, 1).learn(FLYING_SWORD_BLUE, 1);
        AnvilUpdateEvent formation = arena.host.anvil(arena.player, sword, new ItemStack(ModItems.FLYING_FORMATION_WINGS_RUNE.get()));
        ItemStack output = formation.getOutput();
        assertEquals(1, arena.level(output, FLYING_FORMATION_WINGS));
        assertEquals(0, arena.level(output, FLYING_FORMATION_BACK) + arena.level(output, FLYING_SWORD_GOLD));
        // Blue swords are already present, so back is removed and no gold is added; the swap costs
        // 8.
        assertEquals(8, formation.getCost());
        assertEquals(1, formation.getMaterialCost());
    }

    @Test
    void anvilTechniqueCostGrowsThreePerLevelAndStopsAtMax() {
        for (int current = 1; current <= 2; current++) {
            ItemStack weapon = arena.hold(new ItemStack(Items.IRON_SWORD));
            arena.learn(SHOCKWAVE, current);
            AnvilUpdateEvent event = arena.host.anvil(arena.player, weapon, new ItemStack(ModItems.SHOCKWAVE_RUNE.get()));
            assertEquals(current + 1, arena.level(event.getOutput(), SHOCKWAVE));
            // Cost is 4 + 3 x current: 7 going from 1 to 2, 10 from 2 to 3, and 4 for a first
            // level as above.
            assertEquals(4 + 3 * current, event.getCost());
        }
        // Raises the last held weapon from 2 to 3; a rune at the maximum gives an empty output.
        arena.learn(SHOCKWAVE, 3);
        assertTrue(arena.host.anvil(arena.player, arena.player.getMainHandItem(), new ItemStack(ModItems.SHOCKWAVE_RUNE.get())).getOutput().isEmpty());
    }

    @Test
    void anvilRefusesAFormationOnlyWhenItIsTheOneFormationWithATrajectory() {
        ItemStack ringRune = new ItemStack(ModItems.FLYING_FORMATION_RING_RUNE.get());
        arena.learn(FLYING_FORMATION_RING, 1);
        AnvilUpdateEvent noTrajectory = arena.host.anvil(arena.player, sword, ringRune);
        // Ring alone has no sword type, so re-applying ring is allowed and adds gold.
        assertEquals(1, arena.level(noTrajectory.getOutput(), FLYING_SWORD_GOLD));

        arena.learn(FLYING_SWORD_GOLD, 1);
        // Now ring is the only formation and has a sword type, so the anvil refuses.
        assertTrue(arena.host.anvil(arena.player, sword, ringRune).getOutput().isEmpty());

        arena.learn(FLYING_FORMATION_LOCK, 1);
        AnvilUpdateEvent twoFormations = arena.host.anvil(arena.player, sword, ringRune);
        // With lock as a second formation, the ring rune is accepted again and drops lock for the
        // usual 8.
        assertEquals(0, arena.level(twoFormations.getOutput(), FLYING_FORMATION_LOCK));
        assertEquals(8, twoFormations.getCost());
    }
}
