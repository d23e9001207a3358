/*
 * Shows the three session identifiers held in the AiDeal cache storage and offers a reset that
 * clears that storage. The view is inflated in onCreateView, filled once in onViewCreated, and
 * filled again after every reset, so the text matches the storage as it was at the last fill.
 */
package com.minevel.aideal.console

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.minevel.AiDeal
import com.minevel.aideal.AiDealCacheStorage
import com.minevel.aideal.R

internal class SessionFragment : Fragment() {
    private val aiDeal = AiDeal.getInstance()
    /**
     * Resolved on first access, which is the first fill in onViewCreated.
     */
    private val cacheStorage : AiDealCacheStorage by lazy {
        aiDeal.getCacheStorage()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_session, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setText()
        this.view!!.findViewById<TextView>(R.id.btnReset)!!.setOnClickListener {
            cacheStorage.clear()
            setText()
        }
    }

    private fun setText() {
        // A missing key shows the console_session_null text, so after a reset all three fields
        // show it.
        view!!.findViewById<TextView>(R.id.txtUuid)!!.text = cacheStorage.getString("aiDealUuid") ?: activity.getString(R.string.console_session_null)
        view!!.findViewById<TextView>(R.id.txtUsid)!!.text = cacheStorage.getString("aiDealUsid") ?: activity.getString(R.string.console_session_null)
        view!!.findViewById<TextView>(R.id.txtSid)!!.text = cacheStorage.getString("aiDealSid") ?: activity.getString(R.string.console_session_null)
    }

    companion object {
        @JvmStatic
        fun newInstance() : SessionFragment {
            return SessionFragment()
        }
    }
}
