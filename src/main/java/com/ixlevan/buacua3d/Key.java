/*
 * Holds the identifiers of one key and derives a room id from them on demand. getRoomId chooses
 * between demoRoom and a joined id, and toString formats every field as ampersand-separated
 * name=value pairs. KeyPrefs saves and reloads the four settable fields.
 */
package com.ixlevan.buacua3d;

public class Key {

    private String id;
    private String appType;
    private String demoRoom;
    private String idRemote;
    private String roomId;

    public String getDemoRoom() {
        return demoRoom;
    }

    public void setDemoRoom(String demoRoom) {
        this.demoRoom = demoRoom;
    }

    public String getIdRemote() {
        return idRemote;
    }

    public void setIdRemote(String idRemote) {
        this.idRemote = idRemote;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public Key(){ }

    public Key(String id,  String appType, String demoRoom, String idRemote) {
        this.id = id;
        this.appType = appType;
        this.demoRoom = demoRoom;
        this.idRemote = idRemote;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * roomId is overwritten on each call: a null or empty idRemote gives demoRoom, otherwise id
     * "a" with idRemote "b" gives "a.b".
     */
    public String getRoomId() {
        if(idRemote==null || idRemote.isEmpty()){
            roomId = demoRoom;
        }else {
            roomId = id + "." + idRemote;
        }
        return roomId;
    }

    @Override
    public String toString() {
        // For id "a", idRemote "b", appType "t", demoRoom "d" this yields
        // "id=a&roomId=a.b&appType=t&demoRoom=d&idRemote=b".
        return "id=" + id + "&roomId=" + getRoomId() + "&appType=" + appType + "&demoRoom=" + demoRoom+"&idRemote="+idRemote;
    }
}
