/*
 * Holds one round's state: three card indexes, whether the plate is open, the second card pending
 * for the next round, and a CT chosen by a digit of the key id. Xoc rolls, either freely with
 * exclusions in lamCai mode or with card2 carried over via CT.CongThuc1 otherwise, and Mo opens
 * the plate. toJSONObject and fromJSONObject convert between stored indexes and the mapped face
 * values sent over the socket. MainActivity keeps one instance that both its roll/reveal flow and
 * its socket listener read and change.
 */
package com.ixlevan.buacua3d;

import org.json.JSONException;
import org.json.JSONObject;

public class XocDia {
    private CT ct;
    private Key key;
    private int card1;
    private int card2;
    private int card3;
    /**
     * A drawable id matching the state: btn_xoc after a roll and btn_mo after Mo.
     */
    private int btnName;
    /**
     * False after each Xoc and true after Mo; MainActivity drops remote results while it is true.
     */
    private boolean isDangMo;
    /**
     * The card2 index for the next ordinary roll. Its default of 0 is in range, so the first
     * roll's card2 is 0.
     */
    private int conTiepTheo;
    private int numForCT;
    private int indexOfCT;

    public CT getCt() {
        return ct;
    }

    public int getConTiepTheo() {
        return conTiepTheo;
    }

    public void setConTiepTheo(int conTiepTheo) {
        this.conTiepTheo = conTiepTheo;
    }

    /**
     * For a six-character id, indexOfCT is digit 1 and numForCT is digit 2: "324517" gives 2 and
     * 4. Otherwise the defaults are 0 and 1. indexOfCT selects the CT built here.
     */
    public XocDia(Key pKey) {
        key = pKey;
        if (pKey != null && pKey.getId() != "" && pKey.getId().length() == 6){
            String id = pKey.getId();

            indexOfCT = Integer.parseInt(String.valueOf(id.charAt(1)));
            numForCT = Integer.parseInt(String.valueOf(id.charAt(2)));
        }else{
            indexOfCT = 0;
            numForCT = 1;
        }
        ct = new CT(indexOfCT);
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public int getCard1() {
        return card1;
    }

    public void setCard1(int card1) {
        this.card1 = card1;
    }

    public int getCard2() {
        return card2;
    }

    public void setCard2(int card2) {
        this.card2 = card2;
    }

    public int getCard3() {
        return card3;
    }

    public void setCard3(int card3) {
        this.card3 = card3;
    }

    public boolean isDangMo() {
        return isDangMo;
    }

    public void setDangMo(boolean dangMo) {
        isDangMo = dangMo;
    }

    public int getBtnName() {
        return btnName;
    }

    public void setBtnName(int btnName) {
        this.btnName = btnName;
    }

    public void Xoc(){
        Xoc(false,null);
    }

    /**
     * In lamCai mode each card is drawn from 0..5 without the excluded values, so the cards hold
     * face values directly. Otherwise card2 takes conTiepTheo, or a random index when it is
     * outside 0..5. card1 and card3 are random, and CongThuc1 stores the card2 for the next round.
     */
    public void Xoc(boolean isLamCai, int[] array) {
        if (isLamCai) {
            card1 = Utils.getRandomNumberInRangeWithExclusion(0, 5, array);
            card2 = Utils.getRandomNumberInRangeWithExclusion(0, 5, array);
            card3 = Utils.getRandomNumberInRangeWithExclusion(0, 5, array);
        } else {
            int card2Truoc = this.conTiepTheo;
            if (card2Truoc <= -1 || card2Truoc >= 6) {
                card2Truoc = Utils.getRandomNumberInRange(0, 5);
            }
            this.card1 = Utils.getRandomNumberInRange(0, 5);
            this.card2 = card2Truoc;
            this.card3 = Utils.getRandomNumberInRange(0, 5);
            this.conTiepTheo = ct.CongThuc1(card1,card2Truoc,card3,numForCT);
        }

        // Both modes leave the plate closed, which lets remote results apply again until Mo.
        this.btnName = R.drawable.btn_xoc;
        this.isDangMo = false;
    }

    public JSONObject toJSONObject(){
        return toJSONObject(false);
    }

    /**
     * Card indexes are sent already mapped through getMangCongThuc, so receivers get the values
     * that are displayed. In lamCai mode the cards already hold those values and are sent as they are.
     */
    public JSONObject toJSONObject(boolean isLamCai){
        JSONObject item =  new JSONObject();
        try {
            int[] mangCT = isLamCai ? new int[]{0, 1, 2, 3, 4, 5} : this.ct.getMangCongThuc();
            item.put("roomId",this.key.getRoomId());
            item.put("appType",this.key.getAppType());
            item.put("card1",mangCT[this.card1]);
            item.put("card2",mangCT[this.card2]);
            item.put("card3",mangCT[this.card3]);
            item.put("isDangMo",this.isDangMo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Marks the plate open.
     */
    public void Mo(){
        this.isDangMo = true;
        this.btnName = R.drawable.btn_mo;
    }
    /**
     * Stores received values as the indexes that getMangCongThuc maps to them, as a roll would.
     * Missing or out-of-range fields keep their previous value.
     */
    public void fromJSONObject(JSONObject object){
        if(object != null){
            try {
                if (object.has("card1")) {
                    int value = object.getInt("card1");
                    if (isCardIndex(value)) {
                        this.card1 = toCardIndex(value);
                    }
                }
                if (object.has("card2")) {
                    int value = object.getInt("card2");
                    if (isCardIndex(value)) {
                        this.card2 = toCardIndex(value);
                    }
                }
                if (object.has("card3")) {
                    int value = object.getInt("card3");
                    if (isCardIndex(value)) {
                        this.card3 = toCardIndex(value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts a value only if it can index both the image table and the mapping.
     */
    private boolean isCardIndex(int value) {
        return value >= 0 && value < ct.CARDS_HINH_ANH.length && value < ct.getMangCongThuc().length;
    }

    /**
     * Returns the first position i where mangCT[i] equals value, reversing the mapping that
     * toJSONObject applies.
     */
    private int toCardIndex(int value) {
        int[] mangCT = ct.getMangCongThuc();
        int index = 0;
        while (mangCT[index] != value) index++;
        return index;
    }
}
