/*
 * Holds an ordered list of commands of one type for a village, plus a bounded history of commands
 * removed from it. Subclasses act on the list in processCommands and report a type number from
 * getCommandType. setVillageData must be called before anything that reads villageData or
 * accountInfo, because both start null and accountInfo is copied from the village data.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.VillageData;

import java.util.ArrayList;

public abstract class BaseCmdHandler<T> {
	private ArrayList<T> commands = null;
	/**
	 * Cap of 600 entries for the removed-command history; trimDelCommands cuts the history back
	 * once it grows past this.
	 */
	private static final transient int DEL_COMMANDS_SIZE = 300 * 2;
	private transient ArrayList<T> delCommands = null;

	public transient VillageData villageData = null;
	public transient AccountController accountInfo = null;

	public abstract void processCommands();

	public abstract int getCommandType();

	public void setVillageData(VillageData villageData) {
		this.villageData = villageData;
		this.accountInfo = villageData.accountInfo;
	}

	public BaseCmdHandler() {
		commands = new ArrayList<T>();
		delCommands = new ArrayList<T>();
	}

	public int getCommandCount() {
		return commands.size();
	}

	public T getCommand(int index) {
		return commands.get(index);
	}

	public ArrayList<T> getCommands() {
		return commands;
	}

	public void clearCommands() {
		// Cleared commands are appended to the history before the live list is emptied.
		delCommands.addAll(commands);
		trimDelCommands();

		commands.clear();
	}

	public void insertCommand(int location, T command) {
		if (command == null) {
			throw new IllegalArgumentException("Command should nt be null");
		}
		// A location past the end is silently ignored instead of throwing, and a location equal to
		// size appends. A negative location still throws from ArrayList.
		if (location <= commands.size()) {
			commands.add(location, command);
		}
	}

	public void addCommand(T command) {
		if (command == null) {
			throw new IllegalArgumentException("Command should nt be null");
		}
		commands.add(command);
	}

	public void addCommands(ArrayList<T> addCommands) {
		commands.addAll(addCommands);
	}

	public void removeCommandAt(int index) {
		T t = getCommand(index);
		commands.remove(index);

		delCommands.add(t);
		trimDelCommands();
	}

	public void removeCommand(T command) {
		// ArrayList.remove matches by equals, and the command goes into the history even if it was
		// not in the list.
		commands.remove(command);

		delCommands.add(command);
		trimDelCommands();

	}

	private void trimDelCommands() {
		if (delCommands.size() > DEL_COMMANDS_SIZE) {
			// Once the history exceeds 600, this removes indexes 300 down to 0, which are the 301
			// oldest entries. For example, 601 entries leave 300. Removing from the high index
			// downward keeps the lower indexes valid while the loop runs.
			for (int i = DEL_COMMANDS_SIZE / 2; i >= 0; i--) {
				delCommands.remove(i);
			}
		}
	}

}
