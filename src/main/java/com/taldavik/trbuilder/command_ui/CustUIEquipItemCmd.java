/*
 * Equips or removes a hero item by queuing one RefreshTask on the account's command queue. The
 * title says remove when the item's placeId is 0, and equip otherwise. The task skips the
 * inventory-entry step when the status text already ends with hero.php, then runs the equip script
 * with the item id and number. The given handler becomes the task's listener so that
 * CustUICmdHandler's callbacks fire, and run returns true.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.common.AppContext;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.data.HeroItem;
import com.taldavik.trbuilder.task.RefreshTask;
import com.taldavik.trbuilder.task.TaskHandler;

import java.util.Locale;

public class CustUIEquipItemCmd extends CustUICmd {
	private final HeroItem heroItem;	
	private final int number;
	private AccountController accountInfo;

	public CustUIEquipItemCmd(AccountController accountInfo, HeroItem heroItem, int number) {
		this.heroItem = heroItem;
		this.number = number;
		this.accountInfo = accountInfo;
	}

	@Override
	public boolean run(TaskHandler handler) {
		String title = (heroItem.placeId == 0 ? AppContext.getContext().getResources().getString(R.string.remove) : AppContext.getContext().getResources().getString(R.string.equip)) + " " + heroItem.name;
		RefreshTask task = new RefreshTask(
				accountInfo,
				accountInfo.statusText.endsWith("hero.php") ? "" : accountInfo.getTexts().get("enterInventory"),
				accountInfo.getTexts().get("item_equip") + String.format(Locale.ENGLISH, "equip(%d, %d)", heroItem.id, number),
				accountInfo.getTexts().get("inventory"),
				title
		);
		accountInfo.getCommandQueue().enqueue(task);
		task.setListener(handler);
		return true;
	}

}
