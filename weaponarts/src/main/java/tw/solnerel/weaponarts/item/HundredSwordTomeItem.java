/*
 * Turns a right-click with the tome into a cast of its variant on the server and does nothing more
 * itself. The client reports success at once, and on the server only a ServerPlayer reaches
 * WeaponSkillManager, with the variant fixed when the item was built.
 */
package tw.solnerel.weaponarts.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import tw.solnerel.weaponarts.combat.WeaponSkillManager;

/** 百劍秘典——依變體施放百劍齊發（0 celestial、1 void、2 azure、3 imperial）。 */
public final class HundredSwordTomeItem extends Item {
    private final int variant;

    public HundredSwordTomeItem(int variant, Properties properties) {
        super(properties);
        this.variant = variant;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack tome = player.getItemInHand(usedHand);
        // Passing true gives SUCCESS, so the client swings the hand without waiting for the
        // server.
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(tome, true);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.fail(tome);
        }

        // 冷卻、訊息、音效皆由 WeaponSkillManager 處理；此方法不回傳是否施放成功。
        WeaponSkillManager.tryActivateHundredSwordTome(serverPlayer, variant);
        // The stack is returned unchanged, so the tome is never used up; false gives CONSUME on
        // the server.
        return InteractionResultHolder.sidedSuccess(tome, false);
    }
}
