/*
 * Checks the controller's loop after login, using the pages under src/test/resources/account/loop.
 * It first waits for the hero's free points to reach zero through a setHeroPoints(4,0,0,0) load,
 * and then for the second village's storage to be read. Once the queue is idle, it forces a new
 * read of the profile and then of the inventory by setting each refresh date to the epoch. The
 * logged helper matches log lines by their ending.
 */
package com.taldavik.trbuilder.account;

import com.taldavik.host.GameServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.datahandler.AccountData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoopTest {
    /**
     * After login the loop spends the hero's free points by ratio, refreshes the villages' fields,
     * and reads profile and inventory again once their refresh time has passed; each step is logged.
     */
    @Test
    public void loopStepsRunAndAreLogged() {
        Player player = Player.loggedIn("src/test/resources/account/loop");
        AccountController controller = player.controller(0);
        AccountData data = controller.getAccountData();

        assertTrue("hero points set", player.device.runUntil(() -> data.inventory.hero.availablePoints == 0, 30000));
        // The expected load puts 4 points in the first slot and none in the other three.
        assertTrue(GameServer.loads.contains("nullsetHeroPoints(4,0,0,0)"));
        assertTrue("fields of the second village read", player.device.runUntil(
                () -> data.getVillageById(2002).resInfo.maxStorage.l1 > 0, 30000));
        assertTrue(String.join("\n", controller.getLogLines()), logged(controller, "Millbrook: refresh resource fields"));

        // The refresh time passes, once for the profile and once for the inventory.
        player.device.runUntil(() -> controller.commandQueue.nextCommand() == null && !controller.commandQueue.loading, 20000);
        // Date(0) is the epoch, so the refresh time has surely passed; getTime() above 0
        // afterwards shows that the read stored a new date.
        data.accountRefreshDate = new Date(0);
        assertTrue("profile read again", player.device.runUntil(
                () -> logged(controller, "Read profile") && data.accountRefreshDate.getTime() > 0, 30000));
        player.device.runUntil(() -> controller.commandQueue.nextCommand() == null && !controller.commandQueue.loading, 20000);
        data.inventoryRefreshDate = new Date(0);
        assertTrue("inventory read again", player.device.runUntil(
                () -> logged(controller, "Read inventory") && data.inventoryRefreshDate.getTime() > 0, 30000));
        assertTrue(logged(controller, RuntimeEnvironment.getApplication().getString(R.string.set_hero_points)));
    }

    /**
     * Returns true at the first log line ending with text, and false when none does, including
     * when the log is empty.
     */
    private static boolean logged(AccountController controller, String text) {
        for (String line : controller.getLogLines())
            if (line.endsWith(text))
                return true;
        return false;
    }
}
