/*
 * Builds the add/edit client form into a given LinearLayout and attaches its Save or Update
 * button. When edit is null the inputs start blank or at defaults. Otherwise they are prefilled
 * from the party's top-level name, phone, opening_balance and notes, and from nested objects under
 * its config. Most inputs come from MainActivity helpers that are handed body; the Galli checkbox
 * is built here and added by hand. Every input view, with edit and a status label, is passed to
 * ClientFormSaveAction, which the button runs.
 */
package com.gardetia.book

import android.widget.CheckBox
import android.widget.LinearLayout
import org.json.JSONObject

// form fields + Save/Update action for a client
internal class ClientFormBody(
    private val edit: JSONObject?,
    private val activity: MainActivity
) : (LinearLayout) -> Unit {

    /**
     * Each call creates a new set of views and a new save action; nothing is kept in fields
     * between calls.
     */
    override fun invoke(body: LinearLayout) {
        // With no edit party, or one without config, cfg is an empty object, so every sub-object
        // read below is null and the fields fall back to cfgStr's output and the elvis defaults.
        val cfg = edit?.optJSONObject("config") ?: JSONObject()
        val self = cfg.optJSONObject("self")
        val inc = cfg.optJSONObject("inc")
        val agent = cfg.optJSONObject("agent")
        // The four session-commission groups share the keys test, 50-50, 40-40 and 20-20 but live
        // in separate config objects: client or agent, plain or 90-110.
        val cs = cfg.optJSONObject("comm_session")
        val cs9 = cfg.optJSONObject("comm_session_90110")
        val csa = cfg.optJSONObject("comm_session_agent")
        val csa9 = cfg.optJSONObject("comm_session_agent_90110")

        // optString gives "" for a missing key and the elvis covers a null edit, so a new client
        // starts with an empty name.
        val fName = activity.labeledField(body, "Party name", false, edit?.optString("name") ?: "")
        val fPhone = activity.labeledField(body, "Phone", false, edit?.optString("phone") ?: "")
        // A new client shows "0"; an existing party without opening_balance shows numStr(0.0).
        val fOpen = activity.labeledField(
            body,
            "Opening balance",
            true,
            if (edit != null) activity.numStr(edit.optDouble("opening_balance", 0.0)) else "0"
        )
        // balance_limit is read from cfg itself, not from one of its sub-objects.
        val fLimit = activity.labeledField(body, "Credit Limit", true, activity.cfgStr(cfg, "balance_limit"))
        val fNotes = activity.labeledField(body, "Notes", false, edit?.optString("notes") ?: "")
        // optString's default covers a missing key and ifEmpty covers a stored empty string, so
        // {"dhara":""} still selects NGP.
        val fDhara =
            activity.labeledSpinner(body, "Dhara", listOf("NGP", "BMB", "OTHER"), (cfg.optString("dhara", "NGP")).ifEmpty { "NGP" })
        val fStatus =
            activity.labeledSpinner(body, "Status", listOf("Regular", "Dummy", "Booky"), (cfg.optString("status", "Regular")).ifEmpty { "Regular" })

        activity.sectionHead(body, "Self Share %")
        val ssMatch = activity.labeledField(body, "Match", true, activity.cfgStr(self, "match"))
        val ssSession = activity.labeledField(body, "Session", true, activity.cfgStr(self, "session"))
        val ssAbandon = activity.labeledField(body, "Abandon", true, activity.cfgStr(self, "abandon"))
        val ssTie = activity.labeledField(body, "Tie", true, activity.cfgStr(self, "tie"))
        val ssAkd = activity.labeledField(body, "AKD", true, activity.cfgStr(self, "akd"))

        activity.sectionHead(body, "Match Commission")
        // "(none)" is chosen when inc is null or comm_match_type is missing or blank; for example,
        // inc = {} gives "" and then "(none)".
        val fCommType = activity.labeledSpinner(
            body, "Type", listOf("(none)", "losing", "turnover", "lostbets"),
            (inc?.optString("comm_match_type") ?: "").ifEmpty { "(none)" }
        )
        val fCommMatch = activity.labeledField(
            body,
            "Client's match commission (% or per-1,000 for turnover)",
            true,
            activity.cfgStr(inc, "comm_match")
        )
        val fAgentCommMatch = activity.labeledField(body, "Agent's match commission", true, activity.cfgStr(inc, "comm_agent"))

        activity.sectionHead(body, "Agent")
        val fAgentName = activity.labeledField(body, "Agent name (from your agents list)", false, agent?.optString("name") ?: "")
        val agMatch = activity.labeledField(body, "Agent Match %", true, activity.cfgStr(agent, "match"))
        val agSession = activity.labeledField(body, "Agent Session %", true, activity.cfgStr(agent, "session"))
        val agAbandon = activity.labeledField(body, "Agent Abandon %", true, activity.cfgStr(agent, "abandon"))
        val agTie = activity.labeledField(body, "Agent Tie %", true, activity.cfgStr(agent, "tie"))
        val agAkd = activity.labeledField(body, "Agent AKD %", true, activity.cfgStr(agent, "akd"))

        activity.sectionHead(body, "Session Commission (client)")
        val fCsTest = activity.labeledField(body, "TEST", true, activity.cfgStr(cs, "test"))
        val fCs5050 = activity.labeledField(body, "50-50", true, activity.cfgStr(cs, "50-50"))
        val fCs4040 = activity.labeledField(body, "40-40", true, activity.cfgStr(cs, "40-40"))
        val fCs2020 = activity.labeledField(body, "20-20", true, activity.cfgStr(cs, "20-20"))
        // Built directly rather than through a helper, so it has to be added to body below; it is
        // checked only when cs exists and its galli is true.
        val fGalli = CheckBox(activity).apply {
            text = "Galli"
            setTextColor(activity.INK)
            isChecked = cs?.optBoolean("galli", false) ?: false
        }
        body.addView(fGalli)

        activity.sectionHead(body, "Session Commission 90-110 (client)")
        // Uses the same keys as the plain client session group, read from comm_session_90110
        // instead.
        val fCs9Test = activity.labeledField(body, "TEST", true, activity.cfgStr(cs9, "test"))
        val fCs95050 = activity.labeledField(body, "50-50", true, activity.cfgStr(cs9, "50-50"))
        val fCs94040 = activity.labeledField(body, "40-40", true, activity.cfgStr(cs9, "40-40"))
        val fCs92020 = activity.labeledField(body, "20-20", true, activity.cfgStr(cs9, "20-20"))

        activity.sectionHead(body, "Session Commission (agent)")
        val fCsaTest = activity.labeledField(body, "TEST", true, activity.cfgStr(csa, "test"))
        val fCsa5050 = activity.labeledField(body, "50-50", true, activity.cfgStr(csa, "50-50"))
        val fCsa4040 = activity.labeledField(body, "40-40", true, activity.cfgStr(csa, "40-40"))
        val fCsa2020 = activity.labeledField(body, "20-20", true, activity.cfgStr(csa, "20-20"))

        activity.sectionHead(body, "Session Commission 90-110 (agent)")
        val fCsa9Test = activity.labeledField(body, "TEST", true, activity.cfgStr(csa9, "test"))
        val fCsa95050 = activity.labeledField(body, "50-50", true, activity.cfgStr(csa9, "50-50"))
        val fCsa94040 = activity.labeledField(body, "40-40", true, activity.cfgStr(csa9, "40-40"))
        val fCsa92020 = activity.labeledField(body, "20-20", true, activity.cfgStr(csa9, "20-20"))

        // The status label is built before the button so ClientFormSaveAction can hold it, but added
        // after it so it sits below.
        val status = activity.label("", 13f, activity.NEG).apply { setPadding(0, activity.dp(12), 0, 0) }
        // The save action takes its arguments by position, in an order unlike the on-screen one
        // (phone, opening balance and notes come last). Many arguments share a view type, so a
        // swap would still compile.
        body.addView(
            activity.primaryBtn(
                if (edit == null) "Save client" else "Update client",
                ClientFormSaveAction(
                    fName, status, activity,
                    fDhara, fStatus, fLimit,
                    ssMatch, ssSession, ssAbandon, ssTie, ssAkd,
                    fCommMatch, fCommType, fAgentCommMatch,
                    fAgentName, agMatch, agSession, agAbandon, agTie, agAkd,
                    fCsTest, fCs5050, fCs4040, fCs2020, fGalli,
                    fCs9Test, fCs95050, fCs94040, fCs92020,
                    fCsaTest, fCsa5050, fCsa4040, fCsa2020,
                    fCsa9Test, fCsa95050, fCsa94040, fCsa92020,
                    fPhone, fOpen, fNotes, edit
                )
            ).apply {
                // Applies activity.fw() params with an 18dp top margin to space the button from
                // the last section.
                layoutParams = activity.fw().apply { topMargin = activity.dp(18) }
            }
        )
        // Added after the button so the label shown to the save action appears beneath it.
        body.addView(status)
    }
}
