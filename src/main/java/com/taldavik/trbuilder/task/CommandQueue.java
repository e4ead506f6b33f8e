/*
 * Keeps an ordered list of tasks for one account and drives a page loader that runs as a service
 * in the agent's package. It reaches that service through intents carrying the account's id,
 * server and name. Only the head task receives page results. Cancelled tasks are first collected
 * in pendingRemoval and leave the list the next time nextCommand runs, so a task can cancel itself
 * while handling a result. loading is set when a URL is sent and cleared when a result arrives.
 */
package com.taldavik.trbuilder.task;

import android.content.Intent;
import android.os.Build;

import com.taldavik.common.AppContext;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CommandQueue {
    public boolean loading = false;

    private List<BaseTask> commands = new ArrayList<BaseTask>();
    private List<BaseTask> pendingRemoval = new ArrayList<BaseTask>();
    private AccountController session;

    public CommandQueue(AccountController session) {
        this.session = session;

        try {
            Intent intent = new Intent();
            // This start intent carries no LoadUrl extra, and memory_limitation is sent only here.
            intent.setClassName(session.agent.packageName, session.agent.getServiceClassName());
            intent.putExtra("id", session.account.id);
            intent.putExtra("server", session.account.server);
            intent.putExtra("name", session.account.name);
            intent.putExtra("packageName", AppContext.getContext().getPackageName());
            intent.putExtra("memory_limitation", 4000000);
            // From API 26 the service is started through startForegroundService, and on earlier
            // versions through startService.
            if (Build.VERSION.SDK_INT >= 26) {
                // Starts a foreground service
                AppContext.getContext().startForegroundService(intent);
            } else {
                AppContext.getContext().startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enqueue(BaseTask cmd) {
        AppUtils.logMessage(session,"addCommand " + cmd.getClass().toString());
        // Tasks are appended at the end and the head is index 0, so tasks run in the order they
        // were enqueued.
        commands.add(cmd);
    }

    public BaseTask nextCommand() {
        if (pendingRemoval.size() > 0) {
            // Each pending task is removed by List.remove(Object), which drops its first equal
            // occurrence. Removal runs only while the list is non-empty.
            for (int i = 0; i < pendingRemoval.size(); i++) {
                if (commands.size() > 0) {
                    AppUtils.logMessage(session, "Remove pending Cmd " + commands.get(0).getClass().toString());
                    commands.remove(pendingRemoval.get(i));
                }
            }
            pendingRemoval.clear();
        }

        // An empty list gives null, and callers must check for it.
        if (commands.size() == 0) {
            return null;
        }
        return commands.get(0);
    }

    private void markPending(BaseTask cmd) {
        // A task marked twice is stored only once.
        if (pendingRemoval.indexOf(cmd) == -1) {
            pendingRemoval.add(cmd);
        }
    }

    public void cancelAll() {
        AppUtils.logMessage(session, session.account.name + " removeAllCmd(add to pending)");
        // Tasks are only marked here. They stay in commands until the next nextCommand call.
        for (int i = 0; i < commands.size(); i++) {
            markPending(commands.get(i));
        }
    }

    public void cancel(BaseTask task) {
        AppUtils.logMessage(session,"removeCmd(add to pending)");
        markPending(task);
    }

    public void loadUrl(String url) {
        // Text containing document, function or window is treated as script and gets the
        // "javascript:" prefix. A plain path such as "/dorf1.php" contains none of these and is
        // loaded as is.
        if (url.contains("document") || url.contains("function") || url.contains("window")) {
            // On API 18 and below, a script that calls click() also gets the click_define script
            // text prepended, before the prefix is added.
            if (Build.VERSION.SDK_INT <= 18 && url.contains("click()")) {
                url = AppManager.getInstance().texts.get("click_define") + url;
            }
            url = "javascript:" + url; // Add "javascript:" API tag before javascript code
        }
        loading = true;
        Intent intent = new Intent();
        intent.putExtra("id", session.account.id);
        intent.putExtra("server", session.account.server);
        intent.putExtra("name", session.account.name);
        intent.putExtra("packageName", AppContext.getContext().getPackageName());
        intent.setClassName(session.agent.packageName, session.agent.getServiceClassName());
        intent.putExtra("LoadUrl", url);
        if (Build.VERSION.SDK_INT >= 26) {
            AppContext.getContext().startForegroundService(intent);
        } else {
            AppContext.getContext().startService(intent);
        }
    }

    public void dispatchPageResult(String url, String response) {
        // loading is cleared first, even when the result is then dropped.
        loading = false;

        if (session.resting)
            return;

        //check wether logout abnormal
        if ((response.contains("loginTable") || url.contains("about:blank"))
                && session.running) {
            commands.clear();
            AppUtils.logMessage(session, "######has been logout abnormal");
            session.logout(true);
            return;
        }

        // Responses containing bInternal go only to the account data, and no task sees them.
        if (response.contains("bInternal")) {
            session.getAccountData().applyResponse(response);
            return;
        }

        if (commands.size() == 0)
            return;

        // nextCommand flushes pending removals first, so a cancelled head never resumes. The list
        // can be empty after the flush.
        if (nextCommand() != null) {
            if (commands.size() > 0)
            commands.get(0).resume(url, response);
        }
    }
}
