/*
 * Logs an account in. The constructor clears ajaxToken, starts the task at /dorf1.php and reports
 * the account start. Each page load first checks ajaxToken. A non-empty token marks the session
 * running, logs the login, flags the account and profile views, cancels the task and reports the
 * account as working. Otherwise the first dorf1.php load inserts a login check, a "js:success"
 * response inserts the login call with escaped credentials, and a "dorf1.php?ok" link is clicked
 * through the queue's head task. Any other page is scraped for error or captcha text, which is
 * logged and blocks further requests.
 */
package com.taldavik.trbuilder.task;

import com.taldavik.common.AppContext;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.account2.AppManager;
import com.taldavik.trbuilder.notify.ViewUpdateDispatcher;
import com.taldavik.trbuilder.util.AnalyticsTracker;
import com.taldavik.trbuilder.util.AppUtils;

import java.util.Locale;

public class LoginCommand extends BaseTask {
    /**
     * loginCheckStep moves from 0 to 1 once the check is inserted, so the check runs only on the
     * first dorf1.php load.
     */
    private int loginCheckStep = 0;

    private String username;
    private String password;
    /**
     * errorMessage keeps the first non-trivial message scraped. Once it is set, later pages skip
     * the scraping.
     */
    private String errorMessage;
    AccountController session;

    public LoginCommand(AccountController ctx, String name, String pwd) {
        super(ctx, "/dorf1.php", null, null, String.format(AppManager.getInstance().cache.logs[8], name));
        username = name;
        password = pwd;
        session = ctx;
        // Clearing the token here means an earlier session's token is not taken as a finished
        // login on the first load.
        session.getAccountData().ajaxToken = "";
        errorMessage = null;

        AnalyticsTracker.reportAccountStart(AppContext.getContext(), session);
        setListener(new TaskHandler() {
            @Override
            public void canExecute() {
            }

            @Override
            public void handleResponse(String url, String response) {
            }
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Only backslashes and single quotes are escaped here, and backslashes are handled first
        // so the quote escapes are not doubled.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void onPageLoaded(String url, String response) {
        if (session.getAccountData().ajaxToken.length() != 0) {
            session.running = true;
            session.addLog(String.format(AppManager.getInstance().cache.logs[11], username));

            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_ACCOUNT_STATE, 0);
            ViewUpdateDispatcher.addFlag(ViewUpdateDispatcher.UpdateFlag.UPDATE_PROFILE, 0);

            // The task cancels itself, and the queue removes it on its next nextCommand call.
            session.getCommandQueue().cancel(this);
            // Report Account Login
            AnalyticsTracker.reportAccountWork(AppContext.getContext(), session);
            super.onPageLoaded(url, response);
            return;
        }

        if (url.endsWith("dorf1.php") && loginCheckStep == 0) {
            // The check is called with the literal text "no active code".
            insertUrl(AppManager.getInstance().texts.get("login_check") + String.format("loginCheck('%s');", "no active code"));
            loginCheckStep++;
        } else if (response.contains("js:success")) {
            AppUtils.logMessage(session, response);
            // The login call is inserted again on every response containing "js:success".
            insertUrl(AppManager.getInstance().texts.get("login_handle") + String.format(Locale.ENGLISH, "login('%s', '%s')", escapeJs(username), escapeJs(password)));
        }

        // This check runs after the branches above, so a single load can insert a script and also
        // click the ok link.
        if (response.contains("dorf1.php?ok")) {
            BaseTask cmd = getQueue().nextCommand();
            cmd.insertUrl(AppManager.getInstance().texts.get("clickUrl") + "clickUrl('dorf1.php?ok');");
        } else {
            if (errorMessage == null || errorMessage.length() == 0) {
                int errPos = response.indexOf(("class=\"error"));
                if (errPos != -1) {
                    // The message is the text between the first ">" and the first "<" after the
                    // marker. For example, class="error">Wrong password<... gives "Wrong
                    // password".
                    String message = response.substring(response.indexOf(">", errPos) + 1, response.indexOf("<", errPos)).trim();
                    // A message of one character or less falls through to a second error marker,
                    // searched from errPos + 10, and then to a captcha marker.
                    if (message.length() > 1) {
                        errorMessage = message;
                    } else {
                        errPos = response.indexOf(("class=\"error"), errPos + 10);
                        if (errPos != -1) {
                            message = response.substring(response.indexOf(">", errPos) + 1, response.indexOf("<", errPos)).trim();
                            if (message.length() > 1) {
                                errorMessage = message;
                            } else {
                                errPos = response.indexOf(("class=\"captcha"), errPos + 10);
                                if (errPos != -1) {
                                    message = response.substring(response.indexOf(">", errPos) + 1, response.indexOf("<", errPos)).trim();
                                    if (message.length() > 1) {
                                        errorMessage = message;
                                    }
                                }
                            }
                        }
                    }

                    if (errorMessage != null && errorMessage.length() != 0) {
                        session.addLog(errorMessage);
                        // Requests stay disallowed after a scraped error, and nothing in this
                        // method turns them back on.
                        session.setRequestAllowed(false);
                    }
                }
            }
        }

        super.onPageLoaded(url, response);
    }
}
