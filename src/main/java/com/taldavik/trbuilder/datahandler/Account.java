/*
 * Holds one account's login details, tribe and working flag, builds its base URL from server and
 * isHttps, and links a transient controller that serialization leaves out.
 */
package com.taldavik.trbuilder.datahandler;

import com.taldavik.trbuilder.account2.AccountController;

public class Account {
    public String name;
    public String server;
    public String password;
    private int tribe = 0;
    public boolean bWork = false;

    public boolean isHttps = false;
    public transient AccountController accountInfo = null;

    public final int id;
    {
        // Whole seconds since the epoch, so accounts created within the same second share an id.
        id = (int) (System.currentTimeMillis() / 1000L);
    }

    public String getBaseUrl()
    {
        if(isHttps)
            return "https://" + server;
        else
            return "http://" + server;
    }

    public int getTribe() {
        return tribe;
    }

    public void setTribe(int tribe) {
        this.tribe = tribe;
    }
}
