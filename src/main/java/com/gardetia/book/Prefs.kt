package com.gardetia.book

import android.content.Context
import android.content.SharedPreferences

/** App settings and session values in one SharedPreferences file. Numbers such as layfrom are
 *  written as strings. url and key are the backend's address and anon key: settings, so a run can
 *  point them at another server. */
object Prefs {
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("book", Context.MODE_PRIVATE)

    fun get(c: Context, key: String, def: String = ""): String = sp(c).getString(key, def) ?: def
    fun set(c: Context, key: String, v: String) { sp(c).edit().putString(key, v).apply() }
    fun getBool(c: Context, key: String, def: Boolean): Boolean = sp(c).getBoolean(key, def)
    fun setBool(c: Context, key: String, v: Boolean) { sp(c).edit().putBoolean(key, v).apply() }
    fun getInt(c: Context, key: String, def: Int): Int = get(c, key).trim().toIntOrNull() ?: def

    fun token(c: Context): String = get(c, "access_token")
    fun refresh(c: Context): String = get(c, "refresh_token")
    fun url(c: Context): String = get(c, "supa_url").trimEnd('/')
    fun key(c: Context): String = get(c, "supa_key")
}
