/*
 * Abstract UI command whose run receives the TaskHandler notified about its work.
 */
package com.taldavik.trbuilder.command_ui;

import com.taldavik.trbuilder.task.TaskHandler;

public abstract class CustUICmd {
	public abstract boolean run(TaskHandler handler);
}
