/*
 * Declares every item of the mod in one deferred item register: a plain blank rune, technique
 * runes and formation runes that each wrap one ModEnchantments entry, and four hundred sword tomes
 * told apart by an integer. Each field holds a DeferredItem handle, and its item is only
 * constructed when the item registry fires. Other classes, such as the creative tab handler,
 * therefore read these handles rather than item instances. Stack size and rarity are set for each
 * item here.
 */
package tw.solnerel.weaponarts.registry;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import tw.solnerel.weaponarts.enchantment.ModEnchantments;
import tw.solnerel.weaponarts.item.FormationRuneItem;
import tw.solnerel.weaponarts.item.HundredSwordTomeItem;
import tw.solnerel.weaponarts.item.TechniqueRuneItem;

public final class ModItems {
    /**
     * All items below are registered under the weaponarts namespace, so blank_rune becomes
     * weaponarts:blank_rune. The register only acts once it has been attached to the mod event
     * bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("weaponarts");

    /**
     * Registration names must be unique and limited to lowercase resource-path characters, and a
     * duplicate name fails registration. The blank rune is a plain Item with no behaviour of its
     * own, and it is the only entry that stacks to 64.
     */
    public static final DeferredItem<Item> BLANK_RUNE = ITEMS.register("blank_rune",
            () -> new Item(new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON)));
    /**
     * The supplier lambda defers both building the item and reading ModEnchantments.SWORD_WAVE
     * until registry time. Technique runes stack to 16, and their rarity, RARE or EPIC, only
     * changes how the item name is coloured.
     */
    public static final DeferredItem<TechniqueRuneItem> SWORD_WAVE_RUNE = ITEMS.register("sword_wave_rune",
            () -> new TechniqueRuneItem(ModEnchantments.SWORD_WAVE, new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    public static final DeferredItem<TechniqueRuneItem> VERTICAL_WAVE_RUNE = ITEMS.register("vertical_wave_rune",
            () -> new TechniqueRuneItem(ModEnchantments.VERTICAL_WAVE, new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    public static final DeferredItem<TechniqueRuneItem> CROSS_SLASH_RUNE = ITEMS.register("cross_slash_rune",
            () -> new TechniqueRuneItem(ModEnchantments.CROSS_SLASH, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
    public static final DeferredItem<TechniqueRuneItem> TWIN_SLASH_RUNE = ITEMS.register("twin_slash_rune",
            () -> new TechniqueRuneItem(ModEnchantments.TWIN_SLASH, new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    public static final DeferredItem<TechniqueRuneItem> MOON_SLASH_RUNE = ITEMS.register("moon_slash_rune",
            () -> new TechniqueRuneItem(ModEnchantments.MOON_SLASH, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
    public static final DeferredItem<TechniqueRuneItem> RIFT_SLASH_RUNE = ITEMS.register("rift_slash_rune",
            () -> new TechniqueRuneItem(ModEnchantments.RIFT_SLASH, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
    public static final DeferredItem<TechniqueRuneItem> FLYING_SWORD_GOLD_RUNE = ITEMS.register("flying_sword_gold_rune",
            () -> new TechniqueRuneItem(ModEnchantments.FLYING_SWORD_GOLD, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
    public static final DeferredItem<TechniqueRuneItem> FLYING_SWORD_BLUE_RUNE = ITEMS.register("flying_sword_blue_rune",
            () -> new TechniqueRuneItem(ModEnchantments.FLYING_SWORD_BLUE, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
    public static final DeferredItem<TechniqueRuneItem> FLYING_SWORD_VOID_RUNE = ITEMS.register("flying_sword_void_rune",
            () -> new TechniqueRuneItem(ModEnchantments.FLYING_SWORD_VOID, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
    /**
     * Formation runes use FormationRuneItem instead of TechniqueRuneItem but follow the same
     * pattern of one enchantment reference plus properties. The back rune is the only formation
     * rune marked RARE.
     */
    public static final DeferredItem<FormationRuneItem> FLYING_FORMATION_BACK_RUNE = ITEMS.register("flying_formation_back_rune",
            () -> new FormationRuneItem(ModEnchantments.FLYING_FORMATION_BACK, new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    public static final DeferredItem<FormationRuneItem> FLYING_FORMATION_WINGS_RUNE = ITEMS.register("flying_formation_wings_rune",
            () -> new FormationRuneItem(ModEnchantments.FLYING_FORMATION_WINGS, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
    public static final DeferredItem<FormationRuneItem> FLYING_FORMATION_RING_RUNE = ITEMS.register("flying_formation_ring_rune",
            () -> new FormationRuneItem(ModEnchantments.FLYING_FORMATION_RING, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
    public static final DeferredItem<FormationRuneItem> FLYING_FORMATION_LOCK_RUNE = ITEMS.register("flying_formation_lock_rune",
            () -> new FormationRuneItem(ModEnchantments.FLYING_FORMATION_LOCK, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
    public static final DeferredItem<TechniqueRuneItem> SHOCKWAVE_RUNE = ITEMS.register("shockwave_rune",
            () -> new TechniqueRuneItem(ModEnchantments.SHOCKWAVE, new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    public static final DeferredItem<TechniqueRuneItem> GOLDEN_BELL_RUNE = ITEMS.register("golden_bell_rune",
            () -> new TechniqueRuneItem(ModEnchantments.GOLDEN_BELL, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));
    /**
     * Stacks to 8, half the stack size of the other runes.
     */
    public static final DeferredItem<TechniqueRuneItem> GETSUGA_TENSHO_RUNE = ITEMS.register("getsuga_tensho_rune",
            () -> new TechniqueRuneItem(ModEnchantments.GETSUGA_TENSHO, new Item.Properties().stacksTo(8).rarity(Rarity.EPIC)));

    // ── Hundred sword tomes (the int is the tome variant) ──────────────────────────
    public static final DeferredItem<HundredSwordTomeItem> CELESTIAL_HUNDRED_SWORD_TOME = ITEMS.register("celestial_hundred_sword_tome",
            () -> new HundredSwordTomeItem(0, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    /**
     * The four tomes share one class and differ only in name and in the index passed in, 0 through
     * 3 in field order. Each stacks to 1, so a tome can never be held in a stack.
     */
    public static final DeferredItem<HundredSwordTomeItem> VOID_HUNDRED_SWORD_TOME = ITEMS.register("void_hundred_sword_tome",
            () -> new HundredSwordTomeItem(1, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredItem<HundredSwordTomeItem> AZURE_HUNDRED_SWORD_TOME = ITEMS.register("azure_hundred_sword_tome",
            () -> new HundredSwordTomeItem(2, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredItem<HundredSwordTomeItem> IMPERIAL_HUNDRED_SWORD_TOME = ITEMS.register("imperial_hundred_sword_tome",
            () -> new HundredSwordTomeItem(3, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * No instances: the class only holds static handles, which are created when the class is first
     * loaded.
     */
    private ModItems() {
    }
}
