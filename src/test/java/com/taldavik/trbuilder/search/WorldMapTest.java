/*
 * Checks the world map flow end to end against a loopback HTTP server that serves a generated SQL
 * dump of the map. An earlier dump is stored directly through XWorldDao, and the map download is
 * switched on in the shared preferences. Starting the account then makes it fetch the current
 * dump, and comparing the two stored downloads gives the inactive-player list on the search
 * screen's third page. Two tests export the selected villages, either as a farm-list import
 * command or as attack commands on village 2001. A third runs nested map transactions on a worker
 * thread. The server field is shared with the @After method, which stops it.
 */
package com.taldavik.trbuilder.search;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.taldavik.host.Player;
import com.taldavik.tbot.R;
import com.taldavik.trbuilder.account2.AccountController;
import com.taldavik.trbuilder.activity.SearchActivity;
import com.taldavik.trbuilder.command_ui.CustAttackCmd;
import com.taldavik.trbuilder.command_ui.CustUICmd;
import com.taldavik.trbuilder.command_ui.CustUIFarmlistImportCmd;
import com.taldavik.trbuilder.map.XWorldDao;
import com.taldavik.trbuilder.ui_view.SearchMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.taldavik.trbuilder.search.SearchScreen.ok;
import static com.taldavik.trbuilder.search.SearchScreen.row;
import static com.taldavik.trbuilder.search.SearchScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * World map download from the account's server (a local HTTP server here), the inactive-player
 * query over two downloads, and the export of the chosen villages.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldMapTest {
    /**
     * One INSERT row of the map dump. The second and third values are the x and y shown as (x|y)
     * in the list, the sixth is the village name and the last is the population.
     */
    private static final String ROW = "INSERT INTO `x_world` VALUES (%d,%d,%d,%d,%d,'%s',%d,'%s',%d,'%s',%d);\n";
    private HttpServer server;
    /**
     * Counts requests to the map path, so the wait below can tell that the download really reached
     * the server.
     */
    private final AtomicInteger served = new AtomicInteger();

    @After
    public void stopServer() {
        // The server is null when a test never built one, as in the nested-transaction test.
        if (server != null)
            server.stop(0);
    }

    /**
     * Bob's two villages kept their population, Carl's grew by 20; the Natar village is no
     * player's. A name holds a quote and a comma, escaped as the map file escapes them.
     */
    private static String map(int carlPopulation) {
        // Names are written into the dump exactly as given, so the backslash-escaped quote reaches
        // the SQL as is; the list later shows it unescaped.
        return String.format(ROW, 1, 10, -5, 2, 3001, "Elmwood", 501, "Bob", 0, "", 100)
                + String.format(ROW, 2, 8, -3, 2, 3002, "Ash\\'s, ford", 501, "Bob", 0, "", 50)
                + String.format(ROW, 3, 15, -9, 3, 3003, "Stonegate", 502, "Carl", 7, "Wolves", carlPopulation)
                + String.format(ROW, 4, 20, -20, 5, 3004, "Natars", 1, "Natars", 0, "", 900);
    }

    /**
     * An account on a server that serves today's map; an earlier download is already stored. The
     * map download is switched on in the app's settings; the service's alarm starts it. Returns
     * the world map page of the search screen, with the inactive players of the last day listed.
     */
    private SearchMapView inactivePlayersListed(Player player) throws IOException {
        File mapFile = File.createTempFile("map", ".sql");
        // Today's dump has the changing village at 400, and the earlier one stored below has it at
        // 380, a change of 20.
        Files.write(mapFile.toPath(), map(400).getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back below to build the account's
        // host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/map.sql", exchange -> {
            served.incrementAndGet();
            // The file is read again on each request, so a repeated fetch gets the same dump.
            byte[] body = Files.readAllBytes(mapFile.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();

        File earlier = File.createTempFile("map-earlier", ".sql");
        Files.write(earlier.toPath(), map(380).getBytes(StandardCharsets.UTF_8));
        // Stored under the same host the account uses, so the download below becomes the second
        // entry of that host's map cache.
        assertTrue(new XWorldDao(host).saveWorldData(earlier.getPath()));

        // commit() writes synchronously, so the setting is in place before the account starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("key_map_download", true).commit();
        player.addAccount(host, "tester", "secret");
        player.startAccount(0);
        // Waits until the server was hit and the cache's latest id is 2, meaning the new download
        // was saved after the earlier one.
        assertTrue("map downloaded", player.device.runUntil(() -> served.get() > 0 && new XWorldDao(host).getMapCacheInfo().id == 2, 30000));

        SearchActivity screen = SearchScreen.open(player);
        SearchMapView page = SearchScreen.page(player, screen, 2, SearchMapView.class);
        // The prompt starts with the span covered by the two stored downloads.
        assertTrue(((TextView) page.findViewById(R.id.textView_map_prompt)).getText().toString().startsWith("Map data: 2 days"));

        page.findViewById(R.id.button_query_inactive).performClick();
        Dialog dialog = player.dialog();
        // Change threshold of 5: the village that went from 380 to 400 changed by 20 and drops
        // out, while a change of 0 stays.
        type(dialog, R.id.editText_population_change, "5");
        ok(dialog);
        ListView list = page.findViewById(R.id.listView_result);
        // Only a non-empty list is awaited here; each test checks the contents itself.
        assertTrue("query answered", player.device.runUntil(() -> list.getAdapter().getCount() > 0, 5000));
        return page;
    }

    private static SearchActivity screen(SearchMapView page) {
        // The page lives inside the search activity, so its context is that activity.
        return (SearchActivity) page.getContext();
    }

    private static void selectVillages(ListView list) {
        // Starts at 1 because row 0 is the player's summary row and the villages follow it. Each
        // village is ticked through a freshly drawn row view.
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox_Village)).setChecked(true);
    }

    @Test
    public void downloadedMapListsInactivePlayersThatExportToAFarmList() throws IOException {
        Player player = Player.start();
        SearchMapView page = inactivePlayersListed(player);

        // Carl's population changed and the Natar village belongs to no player tribe
        ListView list = page.findViewById(R.id.listView_result);
        // One player row and two village rows.
        assertEquals(3, list.getAdapter().getCount());
        // 150 is 100 + 50 from the player's two unchanged villages, and (0) is their change
        // between the two downloads.
        assertTrue(row(list, 0, R.id.TextView_Text), row(list, 0, R.id.TextView_Text).startsWith("Bob pop 150 (0)"));
        // The village rows may come in either order, so both are collected and checked by
        // containment.
        List<String> villages = new ArrayList<>();
        villages.add(row(list, 1, R.id.TextView_Text));
        villages.add(row(list, 2, R.id.TextView_Text));
        assertTrue(villages.toString(), villages.contains("Elmwood (10|-5) pop 100") && villages.contains("Ash's, ford (8|-3) pop 50"));

        selectVillages(list);
        page.findViewById(R.id.button_export_to_farmlist).performClick();
        Dialog export = player.dialog();
        type(export, R.id.EditText_attack_unit_01, "5");
        type(export, R.id.EditText_Name, "Inactive");
        ok(export);
        // Lets the posted export work run before the toast is read.
        player.device.run(100);
        assertEquals("Export started", ShadowToast.getTextOfLatestToast());

        // one import of the chosen villages into a new farm list of that name, queued for the
        // village chosen in the dialog (the screen's village); the search screen closes
        CustUICmd queued = player.controller(0).getAccountData().getVillageById(2001).custUICmdHandler.getCommand(0);
        // The first queued UI command of village 2001 must be the farm-list import.
        assertTrue(queued instanceof CustUIFarmlistImportCmd);
        assertEquals("Inactive", ((CustUIFarmlistImportCmd) queued).baseListName);
        assertTrue(screen(page).isFinishing());
    }

    @Test
    public void inactivePlayersExportToTheAttackList() throws IOException {
        Player player = Player.start();
        SearchMapView page = inactivePlayersListed(player);
        AccountController account = player.controller(0);

        ListView list = page.findViewById(R.id.listView_result);
        selectVillages(list);
        page.findViewById(R.id.button_export_to_attacklist).performClick();
        Dialog export = player.dialog();
        type(export, R.id.EditText_attack_unit_01, "5");
        ok(export);
        player.device.run(100);
        // The attack-list export reports it has finished, while the farm-list export above only
        // reports a start.
        assertEquals("Export finished", ShadowToast.getTextOfLatestToast());

        List<String> attacks = new ArrayList<>();
        // Each attack is turned into "x|y troops type n", so both targets can be checked
        // regardless of their order.
        for (CustAttackCmd cmd : account.getAccountData().getVillageById(2001).custAttackCmdHandler.getCommands())
            attacks.add(cmd.target_x + "|" + cmd.target_y + " " + cmd.troops_max[0] + " type " + cmd.type);
        assertEquals(2, attacks.size());
        // Both targets carry the 5 typed into the first unit field.
        assertTrue(attacks.toString(), attacks.contains("10|-5 5 type 3") && attacks.contains("8|-3 5 type 3"));
        assertTrue(screen(page).isFinishing());
    }

    /** A map write begun inside another on the same thread nests in it and is kept. */
    @Test
    public void writeBegunInsideAnotherIsKept() throws InterruptedException {
        // A local subclass gives the test access to XWorldDao's beginTransaction, endTransaction
        // and helper.
        class Dao extends XWorldDao {
            Dao() {
                super("nested.example.com");
            }

            boolean nested() {
                // Two begins on the same thread before any end; a lock that cannot be re-entered
                // would block here.
                SQLiteDatabase outer = beginTransaction();
                SQLiteDatabase inner = beginTransaction();
                inner.execSQL("insert into pop_count values(?, ?, ?)", new Object[]{501, 150, 1});
                endTransaction(inner);
                endTransaction(outer);
                // Read after both ends, so the inserted row only shows if the outer end kept the
                // inner write.
                try (Cursor rows = helper.getReadableDatabase().rawQuery("select population from pop_count", null)) {
                    return rows.moveToFirst() && rows.getInt(0) == 150;
                }
            }
        }
        Dao dao = new Dao();
        AtomicBoolean begun = new AtomicBoolean();
        // Runs on its own thread so that a block in the nested begin ends in a failed assertion
        // instead of a hung test. Daemon, so a stuck thread does not keep the JVM alive.
        Thread writer = new Thread(() -> begun.set(dao.nested()));
        writer.setDaemon(true);
        writer.start();
        // After at most 5000 ms the flag is read whatever state the thread is in; it stays false
        // unless the read-back succeeded.
        writer.join(5000);
        assertTrue("nested write kept", begun.get());
    }
}
