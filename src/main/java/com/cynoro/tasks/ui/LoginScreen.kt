/*
 * Collects a username and password and signs in through the repository, holding the field text, an
 * in-flight flag and the last error in remembered state. The button clears the old error and
 * launches signIn in the composition's coroutine scope, and it becomes usable again when the call
 * ends. A failure becomes a friendlyMessage string. remember keeps these values across
 * recomposition but not across a configuration change.
 */
package com.cynoro.tasks.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.cynoro.tasks.data.TaskRepository
import com.cynoro.tasks.data.friendlyMessage
import com.cynoro.tasks.ui.theme.lifeRed
import kotlinx.coroutines.launch

/**
 * Sign-in form. On success the roots switch on [TaskRepository.username], so nothing more
 * happens here.
 */
@Composable
fun LoginScreen(repository: TaskRepository) {
    // Plain strings; PasswordVisualTransformation masks the password only on screen.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // True while a sign-in call runs; it disables the button so one tap can't start a second
    // request.
    var signingIn by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Tied to this composable, so leaving the composition cancels a running sign-in.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Sign in", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // Drawn only after an attempt failed; each new tap clears it before the call.
        error?.let { Text(it, color = lifeRed, style = MaterialTheme.typography.bodyMedium) }
        Button(
            onClick = {
                signingIn = true
                error = null
                scope.launch {
                    // Any throwable from signIn is caught here and turned into the shown message.
                    runCatching { repository.signIn(username, password) }
                        .onFailure { error = it.friendlyMessage() }
                    // Runs after both success and failure, so the button becomes usable again.
                    signingIn = false
                }
            },
            enabled = username.isNotBlank() && password.isNotBlank() && !signingIn,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Sign in") }
    }
}
