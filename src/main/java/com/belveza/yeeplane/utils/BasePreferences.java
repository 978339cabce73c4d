/*
 * Wraps a single static SharedPreferences file that init opens. Subclasses read and write typed
 * values through the overloaded getValue and setValue, so init must run before any other call, or
 * sharePre is null. Every write uses commit, which blocks until the value is persisted.
 */
package com.belveza.yeeplane.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class BasePreferences {

    /**
     * Shared by every subclass; calling init again switches all of them to the new file.
     */
    protected static SharedPreferences sharePre ;
    public static void init(Context context,String dirname){
        sharePre = context.getSharedPreferences(dirname, Context.MODE_PRIVATE);
    }
    public static SharedPreferences getSharedPreferences(){
        return sharePre;
    }
    protected static float getValue(String key, float defValue) {
        return sharePre.getFloat(key, defValue);
    }
    protected static void setValue(String key, float defValue) {
        // Despite its name, the second argument is the value that is stored, not a default.
        sharePre.edit().putFloat(key, defValue).commit();
    }
    protected static int getValue(String key, int defValue) {
        return sharePre.getInt(key, defValue);
    }
    protected static void setValue(String key, int defValue) {
        sharePre.edit().putInt(key, defValue).commit();
    }
    protected static long getValue(String key, long defValue) {
        return sharePre.getLong(key, defValue);
    }
    protected static void setValue(String key, long defValue) {
        sharePre.edit().putLong(key, defValue).commit();
    }

    protected static String getValue(String key, String defValue) {
        return sharePre.getString(key, defValue);
    }
    protected static void setValue(String key, String defValue) {
        sharePre.edit().putString(key, defValue).commit();
    }

    protected static Set<String> getValue(String key, Set<String> defValue) {
        return sharePre.getStringSet(key, defValue);
    }
    protected static void setValue(String key, Set<String> defValue) {
        sharePre.edit().putStringSet(key, defValue).commit();
    }

    protected static boolean getValue(String key, boolean defValue) {
        return sharePre.getBoolean(key, defValue);
    }
    protected static void setValue(String key, boolean defValue) {
        sharePre.edit().putBoolean(key, defValue).commit();
    }

    /**
     * Returns commit's result: true when the removal was persisted.
     */
    public static boolean remove(String key){
        return  sharePre.edit().remove(key).commit();

    }
    /**
     * Deletes every key in the file opened by init, not only the keys of one subclass.
     */
    protected static void clear(){
        sharePre.edit().clear().commit();

    }

}
