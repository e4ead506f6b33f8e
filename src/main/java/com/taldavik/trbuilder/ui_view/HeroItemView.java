/*
 * Shows the hero's inventory as a list grouped into item categories and lets the user remove a
 * worn item, equip an item or equip a counted part of a stack through a popup action bar. getData
 * builds one section per category from the account's inventory and the adapter renders them.
 * refreshItems rebuilds everything when an inventory update arrives. Equip and remove both go
 * through equipItem, which queues a CustUIEquipItemCmd on the first village's command handler
 * instead of acting directly, and refuses while such a command is already queued. The auto-equip
 * checkbox reads and writes the account's bAutoEquip flag.
 */
package com.taldavik.trbuilder.ui_view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.taldavik.common.util.ToastUtil;
import com.taldavik.quickaction.ActionItem;
import com.taldavik.quickaction.QuickActionBar;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.building.ItemTables;
import com.taldavik.trbuilder.command_ui.CustUIEquipItemCmd;
import com.taldavik.trbuilder.data.HeroItem;
import com.taldavik.trbuilder.extension.adapter.CategoryAdapter;
import com.taldavik.trbuilder.extension.adapter.CategorySection;
import com.taldavik.trbuilder.notify.ClientFlag;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;

public class HeroItemView extends BaseView {
	CheckBox autoEquipBox;
	private final CategoryAdapter itemAdapter;

	public HeroItemView(final Context context) {
		super(context);
		View inflatedView = inflate(context, R.layout.view_item, null);
		addView(inflatedView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		autoEquipBox = (CheckBox) findViewById(R.id.checkBox_auto_equip);
		// The box starts from the stored flag and is set before the listener is attached, so this
		// initial value does not trigger autoEquipHero.
		autoEquipBox.setChecked(account.getAccountData().bAutoEquip);
		autoEquipBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean bAutoEquip) {
						account.getAccountData().bAutoEquip = bAutoEquip;
						if (bAutoEquip) {
							// Turning the option on equips at once; turning it off only clears the
							// flag.
							account.getAccountData().autoEquipHero();
						}
					}
				});

		ListView listView = (ListView) findViewById(R.id.ListView_Item);
		ArrayList<CategorySection> sections = getData();
		itemAdapter = new CategoryAdapter(getContext(), sections);
		listView.setAdapter(itemAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The popup is anchored to the row's popup icon, and each action dismisses it
				// after running.
				final QuickActionBar bar = new QuickActionBar(
						view.findViewById(R.id.imageView_Popup));

				final HeroItem item = (HeroItem) itemAdapter.getItem(position);
				// items with placeId 0 are worn and can be removed, others can be equipped
				if (item.placeId == 0) {
					bar.addAction(new ActionItem(getResources().getString(
							R.string.remove), new OnClickListener() {

						@Override
						public void onClick(View v) {
							equipItem(item, 0);
							bar.dismiss();
						}
					}));
				} else {
					bar.addAction(new ActionItem(getResources().getString(
							R.string.equip), new OnClickListener() {

						@Override
						public void onClick(View v) {

							// For stacks, a count is asked first. Confirming with an empty field,
							// or a count too long to read, does nothing. Single items and
							// removals pass amount 0.
							if (item.amount > 1) {
								final EditText amountInput = new EditText(
										getContext());
								amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getContext());
								builder.setTitle(R.string.item_number).setView(
										amountInput);
								builder.setPositiveButton(
										R.string.confirm,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (amountInput.getText()
														.length() > 0) {
													int num = AppUtils.parseIntOr(amountInput
															.getText()
															.toString(), -1);
													if (num >= 0)
														equipItem(item, num);
												}
											}
										}).show();
							} else {
								equipItem(item, 0);
							}

							// The bar closes right away, while the count dialog stays open until
							// confirmed.
							bar.dismiss();
						}
					}));
				}
				bar.setAnimStyle(4);
				bar.show();
			}
		});
	}

	/**
	 * Only one equip command may wait at a time: if one is already queued under the class's name,
	 * a hint is shown and this request is dropped. Otherwise the command is queued only when
	 * heroStatus equals 100, and any other status shows a toast instead. Amount 0 is passed both
	 * for removal and for single items.
	 */
	private void equipItem(HeroItem item, int amount) {
		CustUIEquipItemCmd cmd = (CustUIEquipItemCmd) account
				.getAccountData().villages.get(0).custUICmdHandler
				.findByName(CustUIEquipItemCmd.class.toString());
		if (cmd != null) {
			Toast.makeText(getContext(), R.string.wait_equip_cmd,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (account.getAccountData().inventory.hero.heroStatus == 100) {
			account.getAccountData().villages
					.get(0).custUICmdHandler
					.addCommand(new CustUIEquipItemCmd(account, item,
							amount), -1);
		} else {
			ToastUtil.show(R.string.hero_not_in_home);
		}
	}

	/**
	 * Builds one CategorySection per entry of itemCategories, indexed as in that list, then places
	 * each inventory item in at most one of them. Categories are tried in order, and an item
	 * matches when its slot equals the category slot or when ItemTables.itemNames gives a
	 * non-empty name for its typeId equal to that slot; the first match wins. Example: with
	 * categories [A, B], an item whose slot is B but whose looked-up name is A lands in A, because
	 * index 0 is tried first. Items matching no category are left out of the list.
	 */
	private ArrayList<CategorySection> getData() {
		ArrayList<CategorySection> sections = new ArrayList<>();

		for (int i = 0; i < account.getAccountData().itemCategories
				.size(); i++) {
			sections.add(new CategorySection(i, account.getAccountData().itemCategories
					.get(i)));
		}

		// sort each inventory item into the first category whose slot matches
		for (int i = 0; i < account.getAccountData().inventory.data.length; i++) {
			HeroItem item = account.getAccountData().inventory.data[i];

			for (int j = 0; j < account.getAccountData().itemCategories
					.size(); j++) {
				if (account.getAccountData().itemCategories
						.get(j).slot.equals(item.slot)) {
					sections.get(j).addItem(item);
					break;
				} else {
					String slotname = ItemTables.itemNames.get(item.typeId);
					if (!TextUtils.isEmpty(slotname)
							&& slotname.equals(account.getAccountData().itemCategories
									.get(j).slot)) {
						sections.get(j).addItem(item);
						break;
					}
				}
			}
		}

		return sections;
	}

	/**
	 * Replaces all sections with freshly built ones rather than patching them, so removed or moved
	 * items disappear too.
	 */
	private void refreshItems() {
		itemAdapter.setSections(getData());
		itemAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onUpdate(ArrayList<ClientFlag> flags) {
		// Other update flags leave the list as it is.
		if (ViewUpdateDispatcher.containsFlag(flags, ViewUpdateDispatcher.UpdateFlag.UPDATE_INVENTORY, 0)) {
			refreshItems();
		}
	}
}
