/*
 * Launches MainActivity under Robolectric against a new local socket.io GameServer for each test,
 * then clicks its views and checks the drawables, media players and socket events that follow.
 * Each test starts as a first start, with the server URL saved and no saved key. Helpers turn
 * shown images back into animal values 0 to 5 and advance the paused main looper by fixed times.
 * They also poll the server's event queues while running the looper; a poll consumes the event it
 * returns, so tests await each event a step emits, in order.
 */
package com.ixlevan.buacua3d;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Starts the game on Robolectric, pointed at the stand-in server, and plays it through its views. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Events the game emits and GameServer queues: the round's cards and room, the room when the
     * bowl opens, and the answer to a remote check.
     */
    private static final String ROUND = "ket-qua-van-hien-tai", OPEN = "dang-mo-chen",
            REPLY = "ket-qua-kiem-tra-game-co-ma-dieu-khien";
    /**
     * Both arrays are indexed by animal value 0 to 5 and must keep the same order, since lit pairs
     * RESULT_ICONS[v] with WIN[v].
     */
    private static final int[] RESULT_ICONS = {R.id.imRSNai, R.id.imRSBau, R.id.imRSGa, R.id.imRSCa, R.id.imRSCua, R.id.imRSTom};
    private static final int[] WIN = {R.drawable.nai_btn_win, R.drawable.bau_btn_win, R.drawable.ga_btn_win,
            R.drawable.ca_btn_win, R.drawable.cua_btn_win, R.drawable.tom_btn_win};
    private static GameServer server;

    /**
     * The socket.io client keeps one socket per server address for the whole JVM, with the query of
     * the game that opened it: a server per test gives each test's game its own.
     */
    @Before
    public void pointAtNewServer() throws Exception {
        server = new GameServer();
        // Gives every data source a 100 ms length and no preparation delay, so ShadowMediaPlayer
        // has media info for the game's players.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // commit writes synchronously, so the URL is stored before launch() creates the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverUrl", server.url()).commit();
        // Without the saved key the game makes a new id on launch, as
        // firstStartMakesKeyAndNextStartReloadsIt checks.
        new KeyPrefs(RuntimeEnvironment.getApplication()).deleteKey("3");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String id() {
        return new KeyPrefs(RuntimeEnvironment.getApplication()).getKey("3").getId();
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due, such
     * as the game's delayed steps after a click.
     */
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int res(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The animal values of the three cards shown in the bowl. */
    private static List<Integer> bowl(MainActivity game) {
        List<Integer> cards = new ArrayList<>();
        // Each shown image is looked up in CARDS_HINH_ANH, whose index is the animal value; an
        // image not in it adds nothing.
        int[] images = new CT(0).CARDS_HINH_ANH;
        for (int id : new int[] {R.id.imCard1, R.id.imCard2, R.id.imCard3}) {
            int res = res(game.findViewById(id));
            for (int value = 0; value < images.length; value++) {
                if (images[value] == res) cards.add(value);
            }
        }
        return cards;
    }

    private static Set<Integer> lit(MainActivity game) {
        Set<Integer> lit = new HashSet<>();
        for (int value = 0; value < RESULT_ICONS.length; value++) {
            if (res(game.findViewById(RESULT_ICONS[value])) == WIN[value]) lit.add(value);
        }
        return lit;
    }

    /** Waits for an event from the game, running the game's UI thread meanwhile. */
    private static Object await(String event) throws Exception {
        // Gives up after 10 s of wall-clock time and returns null; each pass runs pending looper
        // tasks, then waits up to 10 ms on the server queue.
        long end = System.currentTimeMillis() + 10000;
        Object data = null;
        while (data == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            data = server.next(event, 10);
        }
        return data;
    }

    private static void shake(MainActivity game) {
        game.findViewById(R.id.btnXocMo).performClick();
        idle(1400);
    }

    @Test
    public void firstStartMakesKeyAndNextStartReloadsIt() {
        TextView version = launch().findViewById(R.id.txtVersion);
        String id = id();
        // Six digits: 3, then 1 to 5, 2 to 7, 1 to 9, then any two; the shake test reads the
        // second digit as the CT index and the third as numForCT.
        assertTrue(id, id.matches("3[1-5][2-7][1-9][0-9][0-9]"));
        assertEquals("Version: " + id, version.getText().toString());
        version = launch().findViewById(R.id.txtVersion);
        assertEquals(id, id());
        assertEquals("Version: " + id, version.getText().toString());
    }

    @Test
    public void speakerPlaysAndPausesMusic() throws Exception {
        MainActivity game = launch();
        ImageView speaker = game.findViewById(R.id.imSpeaker);
        MediaPlayer music = (MediaPlayer) field(game, "nhacNen");
        // The icon shows the action of the next click: mute while music plays, speaker while it is
        // paused.
        speaker.performClick();
        assertTrue(music.isPlaying());
        assertEquals(R.drawable.mute, res(speaker));
        speaker.performClick();
        assertFalse(music.isPlaying());
        assertEquals(R.drawable.speaker, res(speaker));
    }

    @Test
    public void shakeCoversRollsShowsAndSendsRound() throws Exception {
        MainActivity game = launch();
        ImageView button = game.findViewById(R.id.btnXocMo);
        button.performClick();
        assertFalse(button.isClickable());
        assertEquals(R.drawable.btn_mo, res(button));
        idle(1399);
        assertFalse(button.isClickable());
        idle(1);
        assertTrue(button.isClickable());
        assertEquals(View.VISIBLE, game.findViewById(R.id.imThau).getVisibility());
        List<Integer> first = bowl(game);
        // The round is sent with the values shown in the bowl, not the internal indexes.
        Map<?, ?> round = (Map<?, ?>) await(ROUND);
        assertEquals(first, List.of(round.get("card1"), round.get("card2"), round.get("card3")));
        assertEquals("ch_play_bau_cua_3d", round.get("roomId"));
        assertEquals("game_management", round.get("appType"));
        assertEquals(false, round.get("isDangMo"));

        // The next roll's middle card is CongThuc1 of this roll's indexes, shown through the mapping.
        int indexOfCT = id().charAt(1) - '0', numForCT = id().charAt(2) - '0';
        CT ct = new CT(indexOfCT);
        List<Integer> indexes = new ArrayList<>();
        // Undoes value = (index + indexOfCT) % 6; for indexOfCT 2, a shown 3 becomes (3 - 2 + 6) %
        // 6 = 1, the + 6 keeping it non-negative.
        for (int card : first) indexes.add((card - indexOfCT + 6) % 6);
        button.performClick();
        idle(200);
        shake(game);
        // CongThuc1 gives an index, which getMangCongThuc turns into the value the middle image
        // must show.
        int middle = ct.CongThuc1(indexes.get(0), indexes.get(1), indexes.get(2), numForCT);
        assertEquals(ct.getMangCongThuc()[middle], (int) bowl(game).get(1));
    }

    @Test
    public void openUncoversLightsCardsPlaysThemAndTellsRoom() throws Exception {
        MainActivity game = launch();
        ImageView button = game.findViewById(R.id.btnXocMo);
        shake(game);
        button.performClick();
        idle(200);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.imThau).getVisibility());
        assertEquals(R.drawable.btn_xoc, res(button));
        assertEquals(new HashSet<>(bowl(game)), lit(game));
        // Copied so the same three players can be checked after the next open, whatever the game
        // then does to its list.
        List<?> sounds = new ArrayList<>((List<?>) field(game, "mPlayerList"));
        assertEquals(3, sounds.size());
        assertTrue(((MediaPlayer) sounds.get(0)).isPlaying());
        assertEquals("ch_play_bau_cua_3d", await(OPEN));
        // The next open releases the players of this one.
        shake(game);
        button.performClick();
        idle(200);
        for (Object sound : sounds) assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) sound).getState());
    }

    @Test
    public void dealerButtonsShowAndOpenWithoutExcludedCards() throws Exception {
        MainActivity game = launch();
        View onOff = game.findViewById(R.id.btnOnOff);
        // btnOnOff toggles the dealer buttons; the third click leaves them shown for the loop.
        onOff.performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.btnEm2).getVisibility());
        onOff.performClick();
        assertEquals(View.INVISIBLE, game.findViewById(R.id.btnEm2).getVisibility());
        onOff.performClick();
        // Button i keeps excluded[i] out of the bowl: btnEm1 never shows 0 or 5, btnEm2 1 or 4,
        // btnEm3 2 or 3.
        int[][] excluded = {{0, 5}, {1, 4}, {2, 3}};
        int[] buttons = {R.id.btnEm1, R.id.btnEm2, R.id.btnEm3};
        for (int i = 0; i < buttons.length; i++) {
            shake(game);
            // Consumes the shake's round, so the next await returns the round sent when the dealer
            // button redraws and opens the bowl.
            assertNotNull(await(ROUND));
            game.findViewById(buttons[i]).performClick();
            idle(200);
            Map<?, ?> round = (Map<?, ?>) await(ROUND);
            assertNotNull(await(OPEN));
            List<Integer> cards = bowl(game);
            assertEquals(cards, List.of(round.get("card1"), round.get("card2"), round.get("card3")));
            for (int value : excluded[i]) assertFalse(cards + " holds " + value, cards.contains(value));
            assertEquals(new HashSet<>(cards), lit(game));
        }
    }

    @Test
    public void connectionCarriesKeyAsQuery() throws Exception {
        launch();
        // Waits up to 10 s for a connection carrying this key id; before a remote is linked, the
        // room is the key's demo room.
        Map<String, String> query = server.query(id());
        assertEquals("ch_play_bau_cua_3d", query.get("roomId"));
        assertEquals("game_management", query.get("appType"));
    }

    @Test
    public void remoteIsBoundOnceAndCheckedAfter() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = first.get();
        String id = id();
        // The first check with remote 77 answers 01 and appends .77 to the version; the same
        // remote again answers 04, another remote 03.
        server.push(id, "kiem-tra-game-co-ma-dieu-khien", "77");
        Map<?, ?> reply = (Map<?, ?>) await(REPLY);
        assertEquals(id, reply.get("idGame"));
        assertEquals("01", reply.get("statusCode"));
        assertEquals("Version: " + id + ".77", ((TextView) game.findViewById(R.id.txtVersion)).getText().toString());
        server.push(id, "kiem-tra-game-co-ma-dieu-khien", "77");
        assertEquals("04", ((Map<?, ?>) await(REPLY)).get("statusCode"));
        server.push(id, "kiem-tra-game-co-ma-dieu-khien", "78");
        assertEquals("03", ((Map<?, ?>) await(REPLY)).get("statusCode"));
        // A destroyed game no longer answers; the one started after it does, once.
        first.pause().stop().destroy();
        // The relaunched game reads the key saved with remote 77, so it shows .77 without a new
        // check.
        TextView version = launch().findViewById(R.id.txtVersion);
        assertEquals("Version: " + id + ".77", version.getText().toString());
        server.push(id, "kiem-tra-game-co-ma-dieu-khien", "77");
        assertEquals("04", ((Map<?, ?>) await(REPLY)).get("statusCode"));
        // Idles the looper, then waits 1 s: no second reply means the destroyed game did not
        // answer.
        idle(100);
        assertNull(server.next(REPLY, 1000));
    }

    /** Pushes a remote result, then waits until the game has handled it (it answers the check after). */
    private static void pushResult(String id, int card1, int card2, int card3) throws Exception {
        Map<String, Object> cards = new HashMap<>();
        cards.put("card1", card1);
        cards.put("card2", card2);
        cards.put("card3", card3);
        server.push(id, "ketquaremote", cards);
        server.push(id, "kiem-tra-game-co-ma-dieu-khien", "77");
        assertNotNull(await(REPLY));
    }

    @Test
    public void remoteResultShowsInClosedBowlOnly() throws Exception {
        MainActivity game = launch();
        String id = id();
        shake(game);
        // Pushed while the bowl is closed after a shake, so these cards replace the shown ones.
        pushResult(id, 1, 4, 2);
        assertEquals(List.of(1, 4, 2), bowl(game));
        // 6 and -1 are outside 0 to 5, so only card1 changes: 1, 4, 2 becomes 3, 4, 2.
        pushResult(id, 3, 6, -1);
        assertEquals(List.of(3, 4, 2), bowl(game));
        game.findViewById(R.id.btnXocMo).performClick();
        idle(200);
        List<Integer> opened = bowl(game);
        assertEquals(List.of(3, 4, 2), opened);
        assertEquals(Set.of(3, 4, 2), lit(game));
        // Each value is raised by one modulo 6, so every card differs from the shown one; the open
        // bowl must ignore them.
        pushResult(id, (opened.get(0) + 1) % 6, (opened.get(1) + 1) % 6, (opened.get(2) + 1) % 6);
        assertEquals(opened, bowl(game));
    }
}
