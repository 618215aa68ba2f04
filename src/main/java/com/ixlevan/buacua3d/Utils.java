/*
 * Static helpers for loading asset sounds into prepared MediaPlayers, dropping one element from a
 * Drawable array, drawing random numbers (optionally skipping excluded values), and reading or
 * writing "roomId" and "id" in the default SharedPreferences. Each random helper creates a new
 * Random on every call.
 */
package com.ixlevan.buacua3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import java.util.Random;

public class Utils {
    /**
     * Prepares the player synchronously from an asset file descriptor at full volume, with looping
     * set from isLoop, and starts it only when isPlay is true. On any failure the partly built
     * player is released and null is returned, so callers must check for null.
     */
    public static MediaPlayer playAssetSound(Context context, String fileName, boolean isLoop, boolean isPlay) {
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            AssetFileDescriptor afd = context.getAssets().openFd(fileName);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(isLoop);
            if(isPlay){
                mp.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (mp != null) mp.release();
            mp = null;
        }
        return mp;
    }

    public static Drawable[] removeTheElement(Drawable[] arr, int index) {

        // If the array is empty
        // or the index is not in array range
        // return the original array
        if (arr == null || index < 0 || index >= arr.length) {
            return arr;
        }

        // Create another array of size one less
        Drawable[] anotherArray = new Drawable[arr.length - 1];

        // Copy the elements from starting till index
        System.arraycopy(arr, 0, anotherArray, 0, index);

        // Copy the elements from index + 1 till end
        System.arraycopy(arr, index + 1, anotherArray,
                index, arr.length - index - 1);

        return anotherArray;
    }

    /**
     * m is 10^(n-1), so the result lies between 10^(n-1) and 10^n - 1 and always has exactly n
     * digits. For n = 3 this gives 100 + nextInt(900), a value from 100 to 999. n must be at least
     * 1, because for n = 0 m is 0 and nextInt(0) throws.
     */
    public static int generateRandomDigits(int n) {
        int m = (int) Math.pow(10, n - 1);
        return m + new Random().nextInt(9 * m);
    }
    /**
     * Returns null when no room id has been saved yet.
     */
    public static String getRoomId(Context mContext){
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(mContext);
        return setting.getString("roomId",null);
    }
    /**
     * apply writes to disk asynchronously, but the new value is readable from the same
     * SharedPreferences at once.
     */
    public static void saveRoomId(Context mContext,String roomId){
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("roomId", roomId);
        editor.apply();
    }
    public static String getId(Context mContext){
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(mContext);
        return setting.getString("id",null);
    }
    public static void saveId(Context mContext,String id){
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("id", id);
        editor.apply();
    }

    /**
     * Rounds a value in [0,1) to give 0 or 1.
     */
    public static int random(){
        return (int) Math.round(Math.random());
    }

    /**
     * Both ends are inclusive: for 2..7 this is nextInt(6) + 2.
     */
    public static int getRandomNumberInRange(int min, int max) {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Draws from the range with the excluded slots removed, then steps past each excluded value it
     * reaches. The exclusions must be ascending, distinct and inside the range. For example, 0..5
     * excluding {1,4} draws 0..3: 0 stays 0, 1 becomes 2, 2 becomes 3 and 3 becomes 5, so the
     * results are {0,2,3,5}.
     */
    public static int getRandomNumberInRangeWithExclusion(int min, int max, int ...array) {
        Random r = new Random();
        int i = r.nextInt((max - min) + 1 - array.length) + min;
        for(int x : array) {
            if(i < x) {
                break;
            }
            i++;
        }
        return i;
    }
}
