/*
 * Shows one Compose screen that takes a link from a share intent or the text field and drives
 * saving it through the shared DownloadStore state. Share intents are parsed into sharedUrl, which
 * Screen consumes once on its next recomposition, starting a look-up if the terms were accepted.
 * lookUp sets the state to Ready and asks InfoPrefetch for a title, merged in only while the state
 * still refers to the same link. Screen renders whichever UiState the store holds; Downloading and
 * Done are only read here, while Error and Idle are also set from this screen.
 */
package com.renraria.mediasave

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Single screen: receives a shared or pasted link, lets the user pick a
// quality and starts the download.
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so an assignment from onNewIntent recomposes Screen; it holds a pending
     * shared link until Screen consumes it, and null means nothing is pending.
     */
    private var sharedUrl by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handled before setContent so that a link shared at launch is already pending on the
        // first composition.
        handleIntent(intent)
        setContent {
            MaterialTheme {
                Screen()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A share delivered to this existing instance replaces any pending link the same way.
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Only share intents count; if extractUrl finds nothing, sharedUrl becomes null and drops
        // any unconsumed earlier link.
        if (intent?.action == Intent.ACTION_SEND) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            sharedUrl = extractUrl(text)
        }
    }

    private fun lookUp(url: String) {
        // A recorded initialization error blocks every look-up and is shown instead.
        val err = DownloadStore.initError
        if (err != null) {
            DownloadStore.state.value = UiState.Error(err)
            return
        }
        // Ready with a null title shows the quality buttons at once; the title is filled in later
        // if it arrives.
        DownloadStore.state.value = UiState.Ready(url, null)
        InfoPrefetch.start(this, url) { title ->
            val cur = DownloadStore.state.value
            // The title may come back after a newer look-up, a download or a reset; for example,
            // after looking up A and then B, A's late title sees cur.url equal to B and is
            // dropped.
            if (title != null && cur is UiState.Ready && cur.url == url) {
                DownloadStore.state.value = cur.copy(title = title)
            }
        }
    }

    @Composable
    private fun Screen() {
        val prefs = remember { getSharedPreferences("media_save", Context.MODE_PRIVATE) }
        // Read from preferences once and then kept in memory; the dialog writes both.
        var accepted by remember { mutableStateOf(prefs.getBoolean("accepted_terms", false)) }
        val state by DownloadStore.state.collectAsState()
        var url by remember { mutableStateOf("") }
        // The permission result is ignored, so a download starts whether or not notifications are
        // allowed.
        val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

        // Auto-fill and auto-start when a link is shared to the app.
        sharedUrl?.let {
            // Cleared first so each shared link is consumed once; without acceptance the field is
            // only filled and Continue must be pressed after agreeing.
            sharedUrl = null
            url = it
            if (accepted) lookUp(it)
        }

        if (!accepted) {
            // onDismissRequest does nothing, so the dialog stays until I Agree is pressed.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    Button(onClick = {
                        prefs.edit().putBoolean("accepted_terms", true).apply()
                        accepted = true
                    }) { Text("I Agree") }
                },
                title = { Text("Terms of Service") },
                text = { Text("Please accept the Terms and Privacy Policy to continue.") }
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Acme Media Save", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Share a link from YouTube, Instagram or Pinterest to this app," +
                    " or paste it here.",
                style = MaterialTheme.typography.bodyMedium
            )

            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Link") },
                singleLine = true
            )

            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Only the first clip item is read; an empty clipboard clears the field, which
                // disables Continue.
                OutlinedButton(onClick = {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    url = cm.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                }) { Text("Paste") }

                Button(
                    enabled = accepted && (extractUrl(url) != null) && state !is UiState.Downloading,
                    onClick = { extractUrl(url)?.let { lookUp(it) } }
                ) { Text("Continue") }
            }

            when (val s = state) {
                UiState.Idle -> Unit
                is UiState.Ready -> {
                    Text(s.title ?: "Choose what to save", style = MaterialTheme.typography.titleMedium)
                    if (s.title != null) {
                        Text("Choose what to save:")
                    }
                    // One button per Quality entry, in declaration order.
                    Quality.entries.forEach { q ->
                        Button(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                if (Build.VERSION.SDK_INT >= 33) {
                                    // Asked on every tap on API 33 and above; the service is
                                    // started without waiting for the answer, and a missing title
                                    // is passed as an empty string.
                                    notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                }
                                DownloadService.start(this@MainActivity, s.url, s.title ?: "", q)
                            }
                        ) { Text(q.label) }
                    }
                }
                is UiState.Downloading -> {
                    Text(s.title.ifBlank { "Media" }, style = MaterialTheme.typography.titleMedium)
                    // percent is on a 0 to 100 scale; zero or less shows an indeterminate bar
                    // until real progress arrives.
                    if (s.percent <= 0f) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text("Getting the video ready…")
                    } else {
                        // Scaled to 0 to 1, so a percent of 42.7 gives 0.427 here and the label
                        // below shows "42%" because toInt truncates.
                        LinearProgressIndicator(
                            progress = { s.percent / 100f },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The time left is shown only when etaSeconds is positive.
                        Text(
                            "${s.percent.toInt()}%" +
                                (if (s.etaSeconds > 0) " · about ${s.etaSeconds}s left" else "")
                        )
                    }
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Cancelling goes through the service; this screen does not change the
                        // state itself.
                        OutlinedButton(onClick = { DownloadService.cancel(this@MainActivity) }) { Text("Cancel") }
                    }
                }
                is UiState.Done -> {
                    Text("Saved", style = MaterialTheme.typography.titleMedium)
                    Text("${s.title}\n${s.where}")
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Resets the state and clears the field, so Continue stays disabled until
                        // a new link is entered.
                        Button(onClick = {
                            DownloadStore.state.value = UiState.Idle
                            url = ""
                        }) { Text("Save another") }
                    }
                }
                is UiState.Error -> {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Returns to Idle but keeps the field text, so the same link can be tried
                        // again.
                        OutlinedButton(onClick = { DownloadStore.state.value = UiState.Idle }) { Text("OK") }
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "Terms: docs.example/media-save/terms · " +
                    "Privacy: docs.example/media-save/privacy",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
