package com.gardetia.book

import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declaration runs on exec, and every UI update goes back through runOnUiThread. Any session whose
 * result is null, blank or whitespace blocks the declaration. Abandon and Tie post no lines and only
 * store the result. Trades flagged deleted are left out of settlement. The trade date falls back
 * to today and is cut to its first 10 characters.
 */
internal class DeclareMatchAction(private val winSp: Spinner, private val st: TextView, private val activity: MainActivity, private val m: JSONObject) : () -> Unit { override fun invoke() { val win = winSp.selectedItem.toString(); st.setTextColor(activity.MUTED); st.text = "Declaring…"; activity.exec.execute { try { val id = m.optString("id"); val sess = Supa.getArray(activity, "match_sessions?select=result&match_id=eq." + id); var open = 0; for (i in 0 until sess.length()) { val s = sess.getJSONObject(i); if (s.isNull("result") || s.optString("result").trim().isEmpty()) open++ }; if (open > 0) { activity.runOnUiThread { st.setTextColor(activity.NEG); st.text = "Declare all " + open + " open session(s) first." }; return@execute }; var mname = m.optString("name"); if (mname.isEmpty()) mname = m.optString("team1") + " v " + m.optString("team2"); val remark = "MATCH " + mname + " = " + win; var tradeDate = m.optString("trade_date"); if (tradeDate.isEmpty()) tradeDate = activity.today(); if (tradeDate.length >= 10) tradeDate = tradeDate.substring(0, 10); val ref = "match:" + id; val voided = (win == "Abandon" || win == "Tie"); if (!voided) { val trades = Supa.getArray(activity, "trading_entries?select=*&session_id=eq." + id); val live = JSONArray(); for (i in 0 until trades.length()) { val t = trades.getJSONObject(i); if (!t.optBoolean("deleted", false)) live.put(t) }; val lines = Settle.matchDeclareLines(live, win, activity.loadCfgByName(), activity.loadPartners()); activity.postDeclareLines(lines, remark, remark, tradeDate, ref) }; Supa.update(activity, "trading_sessions?id=eq." + id, JSONObject().put("result", win)); activity.runOnUiThread { activity.toast(if (voided) "Match " + win + " (void) ✓" else "Match declared — " + win + " ✓"); activity.backToMore() } } catch (e: Exception) { activity.runOnUiThread { st.setTextColor(activity.NEG); st.text = "Failed: " + e.message } } } } }
