/*
 * Builds the privacy page address from a configured site base, and draws the settings screen that
 * shows the signed-in username with back and sign-out buttons, both of which call straight into
 * the WorkspaceViewModel.
 */
package com.cynoro.tasks.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cynoro.tasks.ui.theme.lifeMuted

/** Workspace settings and the site pages they link to. */
object Settings {
    /** `<base>/privacy` for an http(s) [base]; null when there is no such site. */
    fun privacyPolicyUrl(base: String): String? {
        // Surrounding spaces and every trailing slash are dropped first, so a base ending in one
        // or more slashes still gives exactly one slash before privacy.
        val site = base.trim().trimEnd('/')
        return if (site.startsWith("https://") || site.startsWith("http://")) "$site/privacy" else null
    }
}

/** The signed-in account, with sign-out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: WorkspaceViewModel, username: String) {
    // The Scaffold's inner padding is applied before the screen's own 16dp, so the column starts
    // below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = viewModel::back) {
                        // The surrounding IconButton calls viewModel.back, so leaving this screen
                        // is up to the view model, not the screen.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Signed in as", color = lifeMuted, style = MaterialTheme.typography.labelLarge)
            Text(username, style = MaterialTheme.typography.titleMedium)
            // The screen keeps no state of its own: the name comes in as a parameter and sign-out
            // is passed to the view model.
            Button(onClick = viewModel::signOut) { Text("Sign out") }
        }
    }
}
