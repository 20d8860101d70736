/*
 * Asks the server to switch the held flashlight between its on and off items; the packet has no
 * payload, so encode writes nothing and decode only creates an instance. The handler, run as
 * queued work on the server, checks the main hand before the off hand, then swaps in a new stack
 * of the opposite item.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.item.FlashlightItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundToggleFlashlightPacket {
	public static void encode(ServerboundToggleFlashlightPacket pkt, FriendlyByteBuf buf) {
	}

	public static ServerboundToggleFlashlightPacket decode(FriendlyByteBuf buf) {
		return new ServerboundToggleFlashlightPacket();
	}

	public static void handle(ServerboundToggleFlashlightPacket pkt, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer player = ctx.get().getSender();
			if (player == null) return;
			InteractionHand hand = null;
			ItemStack stack = ItemStack.f_41583_;
			// If both hands hold flashlights, only the main-hand one is toggled.
			if (player.m_21205_().m_41720_() instanceof FlashlightItem) {
				hand = InteractionHand.MAIN_HAND;
				stack = player.m_21205_();
			} else if (player.m_21206_().m_41720_() instanceof FlashlightItem) {
				hand = InteractionHand.OFF_HAND;
				stack = player.m_21206_();
			} else {
				return;
			}
			FlashlightItem item = (FlashlightItem) stack.m_41720_();
			boolean isOn = item.isOn();
			int energy = stack.m_41784_().m_128451_("Energy");
			// Allow turning off at 0 energy, prevent only turning on at 0 energy
			if (!isOn && energy <= 0) return;
			// The replacement is a new stack, and the code copies only Energy onto it; a negative
			// value such as -5 is stored as 0.
			ItemStack replacement;
			if (isOn) {
				// Turning off: always allow
				replacement = new ItemStack(ModItems.ENERGY_FLASHLIGHT.get());
			} else {
				// Turning on: require energy > 0
				replacement = new ItemStack(ModItems.ENERGY_FLASHLIGHT_ON.get());
			}
			// Always set Energy from previous stack, even if 0
			replacement.m_41784_().m_128405_("Energy", Math.max(0, energy));
			player.m_21008_(hand, replacement);
		});
		ctx.get().setPacketHandled(true);
	}
}
