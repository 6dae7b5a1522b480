/*
 * Shows the about layout; the activity keeps no state and sets no listeners.
 */
package com.cybero.musicdl.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cybero.musicdl.R

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }
}
