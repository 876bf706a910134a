/*
 * Checks catalogue-side logic: how HallCatalog orders games into hall cells, how app ids sort apps
 * into built-in modules, native apps and downloadable games, how PreviousInstall renames old
 * package files in a directory, and how HallAvatarChoice picks avatars. Each test builds its own
 * inputs, and the migration test writes into a fresh TemporaryFolder directory.
 */
package com.gardenex.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeCatalogTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a game with only id, page and slot set; the id also serves as its name, and the other
     * fields are blank.
     */
    private static CommunityApi.GridGame game(String id, int page, int slot) {
        return new CommunityApi.GridGame(id, id, "", "", "", "#000000", 0, page, slot, "",
                Collections.<String>emptyList());
    }

    @Test
    public void hallCellsPutRankedGamesFirstThenPageAndSlot() {
        List<CommunityApi.GridGame> games = new ArrayList<>();
        for (int i = 0; i < 9; i++) games.add(game("game" + i, 2 - i % 3, 9 - i));
        games.add(game("game9", 0, 4));
        Map<String, Integer> ranks = new HashMap<>();
        ranks.put("game7", 2);
        ranks.put("game4", 1);
        // Each cell holds an index into games, or -1 where the cell is empty.
        int[] cells = new CommunityApi.HallCatalog(games, null, "", ranks).cells;
        // Ranked games come first, rank 1 (game4) before rank 2 (game7). The rest go by page, then
        // slot: page 0 gives game8 at slot 1, then game5 and game9 both at slot 4 in list order,
        // then game2 at slot 7; page 1 gives game1; page 2 gives game6, game3 and game0. That
        // fills ten cells, and the other eight of the 18 are -1.
        assertArrayEquals(new int[] {4, 7, 8, 5, 9, 2, 1, 6, 3, 0, -1, -1, -1, -1, -1, -1, -1, -1}, cells);
        assertEquals(0, new CommunityApi.HallCatalog(new ArrayList<>(), null, "", ranks).cells.length);
    }

    @Test
    public void appIdsTellModulesBuiltinsAndGamesApart() {
        for (CommunityApi.GridGame app : Arrays.asList(CommunityApi.BUILT_IN_MESSAGES,
                CommunityApi.BUILT_IN_FRIENDS, CommunityApi.BUILT_IN_ACCOUNT, CommunityApi.BUILT_IN_GAME_HALL)) {
            // Messages, friends, account and the hall are community modules, while announcements
            // and settings are native apps; the two groups do not overlap.
            assertTrue(app.isCommunityModule() && !app.isNativeCommunityApp());
        }
        for (CommunityApi.GridGame app : Arrays.asList(CommunityApi.BUILT_IN_ANNOUNCEMENTS, CommunityApi.BUILT_IN_SETTINGS)) {
            assertTrue(app.isNativeCommunityApp() && !app.isCommunityModule());
        }
        assertFalse(game("com.example.chess", 0, 0).isCommunityApp());
        // The kind follows from the app id: an ordinary id is DOWNLOAD, and these two specific ids
        // give POOL and PLACEHOLDER.
        assertEquals(NativeCatalog.DOWNLOAD, game("com.example.chess", 0, 0).kind);
        assertEquals(NativeCatalog.POOL, game("com.maopao.billiards", 0, 0).kind);
        assertEquals(NativeCatalog.PLACEHOLDER, game(CommunityApi.RED_ALERT_APP_ID, 0, 0).kind);
    }

    @Test
    public void legacyCartridgeNamesMigrateWithoutOverwriting() throws Exception {
        File dir = folder.newFolder();
        // chess.zpk has no .pkg twin, so it is renamed; tetris.zpk stays because tetris.pkg
        // already exists, which keeps its own bytes, and readme and notes.txt are left alone.
        for (String name : new String[] {"chess.zpk", "tetris.pkg", "tetris.zpk", "readme", "notes.txt"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        PreviousInstall.migratePackageNames(dir);
        Set<String> names = new HashSet<>(Arrays.asList(dir.list()));
        assertEquals(new HashSet<>(Arrays.asList("chess.pkg", "tetris.pkg", "tetris.zpk", "readme",
                "notes.txt")), names);
        assertEquals("tetris.pkg", new String(Files.readAllBytes(new File(dir, "tetris.pkg").toPath())));
        // With the flag true, the display name gets ".pkg" added.
        assertEquals("setup.pkg", CommunityApi.packageDisplayName("setup", true));
    }

    @Test
    public void avatarsFallBackToAStablePerPlayerDefault() {
        // Gallery indexes run from 1 to 10, and a chosen index in that range (3) is kept. 0 and 11
        // both fall outside it and give the same default for a given uid, and uids 1 and 42 get
        // different defaults.
        assertEquals(10, HallAvatarChoice.GALLERY.size());
        for (int i = 0; i < 10; i++) assertEquals(i + 1, HallAvatarChoice.GALLERY.get(i).index);
        assertEquals(3, HallAvatarChoice.forPlayer(3, 42L).index);
        Set<Integer> defaults = new HashSet<>();
        for (long uid : new long[] {1, 42}) {
            int index = HallAvatarChoice.forPlayer(0, uid).index;
            assertEquals(index, HallAvatarChoice.forPlayer(11, uid).index);
            defaults.add(index);
        }
        assertTrue(defaults.size() > 1);
    }
}
