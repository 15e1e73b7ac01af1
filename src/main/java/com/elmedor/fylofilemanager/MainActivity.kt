package com.elmedor.fylofilemanager

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Text
import androidx.fragment.app.FragmentActivity

/** The app's one activity: the Compose shell. A FragmentActivity, as biometric unlock needs one. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { Text("Fylo") }
    }
}
