/*
 * Runs a single step that executes the fetched "getAjax" script with the given call appended,
 * because the null page and main steps from the base constructor are removed.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;

import java.util.Locale;

public class AjaxTask extends BaseTask{

	public AjaxTask(AccountController context, String ajaxCall) {
		super(context, null, null, null, null);
		String getAjaxScript = AppManager.getInstance().texts.get("getAjax");
		String url = String.format(Locale.ENGLISH, "%s%s;", getAjaxScript, ajaxCall);
		setFirstUrl(url);

		removeStepsOfType(3); // Do not perform a main url action for this task
		removeStepsOfType(2);
	}
}
