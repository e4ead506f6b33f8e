package com.taldavik.trbuilder.task;

import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;

import java.util.Locale;

public class AjaxTask extends BaseTask{

	public AjaxTask(AccountController context, String argsFori) {
		super(context, null, null, null, null);
		String disabledFor = AppManager.getInstance().texts.get("getAjax");
		String url = String.format(Locale.ENGLISH, "%s%s;", disabledFor, argsFori);
		// Only step 0 stays. The page and main steps are removed below.
		setFirstUrl(url);

		removeStepsOfType(3); // Do not perform a main url action for this task
		removeStepsOfType(2);
	}
}
