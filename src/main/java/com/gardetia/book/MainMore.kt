/*
 * Owner panel, More tab forms: clients (list, form, delete), agents, partners.
 */
package com.gardetia.book

import android.view.View
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

fun MainActivity.showClients() { TODO("owner panel: Clients") }
fun MainActivity.showClientForm(party: JSONObject?) { TODO("owner panel: Clients") }
fun MainActivity.tryDeleteClient(party: JSONObject, bal: Double, reload: () -> Unit) { TODO("owner panel: Clients") }
fun MainActivity.swipeRow(content: View, modify: () -> Unit, delete: () -> Unit): View { TODO("owner panel: Clients") }
fun MainActivity.deletedRow(content: View): View { TODO("owner panel: Clients") }
fun MainActivity.saveAgents(body: LinearLayout, list: JSONArray) { TODO("owner panel: Agents") }
fun MainActivity.savePartners(body: LinearLayout, list: JSONArray) { TODO("owner panel: Partners") }
fun MainActivity.showNewMatch() { TODO("owner panel: New match") }
fun MainActivity.showNewSession() { TODO("owner panel: New session") }
fun MainActivity.showAgents() { TODO("owner panel: Agents") }
fun MainActivity.showPartners() { TODO("owner panel: Partners") }
fun MainActivity.showCapital() { TODO("owner panel: Capital account") }
fun MainActivity.showChangePassword() { TODO("owner panel: Change password") }
