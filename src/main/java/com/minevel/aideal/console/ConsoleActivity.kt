package com.minevel.aideal.console

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.minevel.aideal.R

/**
 * A simple console visualization that acts as a helper tool for developers.
 */
internal class ConsoleActivity : Activity() {

    private fun setupViews() {
        findViewById<TextView>(R.id.txtSession)!!.setOnClickListener {
            showFragment(SessionFragment.newInstance())
        }
    }

    /**
     * Each shown fragment replaces the one in the frame and is pushed on the back stack, so Back
     * returns to the previous console view.
     */
    private fun showFragment(fragment: Fragment) {
        fragmentManager.beginTransaction()
            .replace(R.id.frameLayout, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Back pops one console view while the fragment back stack has any; with none left, the base
     * call leaves the console.
     */
    override fun onBackPressed() {
        if (fragmentManager.backStackEntryCount == 0) super.onBackPressed()
        else fragmentManager.popBackStack()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.console_activity)
        setupViews()
    }

    companion object {
        /**
         * Builds an explicit intent for this activity; a caller outside an activity context must
         * add its own task flags.
         */
        fun getIntent(context : Context) : Intent {
            return Intent(context, ConsoleActivity::class.java)
        }
    }
}
