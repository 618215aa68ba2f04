/*
 * Checks CT.CongThuc1, XocDia's normal and dealer rolls and its JSON exchange, Key.getRoomId and
 * KeyPrefs directly, without launching the activity; Robolectric supplies the application context
 * for KeyPrefs and a working org.json.
 */
package com.ixlevan.buacua3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the round, the server exchange and the saved key rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Key with the given id, app type game_management, demo room demo and an empty remote id.
     */
    private static XocDia xocDia(String id) {
        return new XocDia(new Key(id, "game_management", "demo", ""));
    }

    @Test
    public void congThuc1FoldsBy17Then11Then5() {
        CT ct = new CT(0);
        // Pinned outputs: with (3,3,3) and (5,5,5), a last argument of 1 gives 5 and 2 gives 0, so
        // a change to the formula shows here.
        assertEquals(4, ct.CongThuc1(0, 0, 0, 4));
        assertEquals(0, ct.CongThuc1(1, 1, 1, 2));
        assertEquals(5, ct.CongThuc1(3, 3, 3, 1));
        assertEquals(0, ct.CongThuc1(3, 3, 3, 2));
        assertEquals(5, ct.CongThuc1(5, 5, 5, 1));
        assertEquals(0, ct.CongThuc1(5, 5, 5, 2));
        assertEquals(5, ct.CongThuc1(5, 5, 5, 7));
    }

    @Test
    public void xocDiaReadsFormulaFromSixDigitIdOnly() {
        XocDia six = xocDia("324517");
        // The second digit of 324517, 2, is the CT index, so index 0 maps to value 2; the third,
        // 4, is passed to CongThuc1.
        assertEquals(2, six.getCt().getMangCongThuc()[0]);
        six.Xoc();
        assertEquals(six.getCt().CongThuc1(six.getCard1(), six.getCard2(), six.getCard3(), 4), six.getConTiepTheo());
        // A four-digit id and a null Key both fall back to index 0 and to 1 for CongThuc1.
        for (XocDia other : new XocDia[] {xocDia("3245"), new XocDia(null)}) {
            assertEquals(0, other.getCt().getMangCongThuc()[0]);
            other.Xoc();
            assertEquals(other.getCt().CongThuc1(other.getCard1(), other.getCard2(), other.getCard3(), 1), other.getConTiepTheo());
        }
    }

    @Test
    public void normalXocChainsMiddleCardAndRedrawsOutOfRange() {
        XocDia xocDia = xocDia("315123");
        // Each Xoc puts the previous getConTiepTheo in the middle and leaves the bowl closed.
        for (int i = 0; i < 50; i++) {
            int next = xocDia.getConTiepTheo();
            xocDia.Xoc();
            assertEquals(next, xocDia.getCard2());
            assertFalse(xocDia.isDangMo());
        }
        // 9 is no value, so Xoc draws a middle card from 0 to 5 instead.
        xocDia.setConTiepTheo(9);
        xocDia.Xoc();
        assertTrue(xocDia.getCard2() >= 0 && xocDia.getCard2() <= 5);
    }

    @Test
    public void dealerXocNeverDrawsExcludedValues() {
        XocDia xocDia = xocDia("315123");
        for (int[] excluded : new int[][] {{0, 5}, {1, 4}, {2, 3}}) {
            for (int i = 0; i < 300; i++) {
                xocDia.Xoc(true, excluded);
                for (int card : new int[] {xocDia.getCard1(), xocDia.getCard2(), xocDia.getCard3()}) {
                    assertTrue(card >= 0 && card <= 5 && card != excluded[0] && card != excluded[1]);
                }
            }
        }
    }

    @Test
    public void roundTravelsAsJson() throws Exception {
        XocDia xocDia = xocDia("324517");
        xocDia.setCard1(0);
        xocDia.setCard2(1);
        xocDia.setCard3(5);
        JSONObject sent = xocDia.toJSONObject();
        // Indexes 0, 1 and 5 are sent as (index + 2) % 6 = 2, 3 and 1, the CT index of 324517
        // being 2.
        assertEquals(2, sent.getInt("card1"));
        assertEquals(3, sent.getInt("card2"));
        assertEquals(1, sent.getInt("card3"));
        assertEquals("demo", sent.getString("roomId"));
        assertEquals("game_management", sent.getString("appType"));
        assertFalse(sent.getBoolean("isDangMo"));

        // A received value is kept as the index that maps to it, so it is sent back the same.
        xocDia.fromJSONObject(new JSONObject("{\"card1\":4,\"card2\":6}"));
        // card2 6 is no value and card3 is absent, so they keep 1 and 5.
        assertEquals(2, xocDia.getCard1());
        assertEquals(4, xocDia.toJSONObject().getInt("card1"));
        assertEquals(1, xocDia.getCard2());
        assertEquals(5, xocDia.getCard3());
        // -1 is ignored the same way.
        xocDia.fromJSONObject(new JSONObject("{\"card3\":-1}"));
        assertEquals(5, xocDia.getCard3());
    }

    @Test
    public void roomIdIsDemoRoomUntilRemoteIsLinked() {
        Key key = new Key("a", "game_management", "demo", "");
        assertEquals("demo", key.getRoomId());
        // Null and empty remote ids both leave the demo room; a linked one gives id.remote.
        key.setIdRemote(null);
        assertEquals("demo", key.getRoomId());
        key.setIdRemote("7");
        assertEquals("a.7", key.getRoomId());
    }

    @Test
    public void keyPrefsSavesLoadsAndDeletesByName() {
        KeyPrefs prefs = new KeyPrefs(RuntimeEnvironment.getApplication());
        prefs.setKey(new Key("315123", "game_management", "demo", "77"), "x");
        Key key = prefs.getKey("x");
        assertEquals("315123", key.getId());
        assertEquals("game_management", key.getAppType());
        assertEquals("demo", key.getDemoRoom());
        assertEquals("77", key.getIdRemote());
        // A missing name gives a Key with an empty id, not null.
        assertEquals("", prefs.getKey("y").getId());
        prefs.deleteKey("x");
        assertEquals("", prefs.getKey("x").getId());
    }
}
