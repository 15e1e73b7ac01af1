/*
 * Runs the lock setup flow from four pieces of remembered state: the chosen kind, the current
 * input, the first entry and an error message. startOver and submit share and reset this state.
 * With no kind chosen, the screen lists the kinds and shows the current lock. Picking the device
 * lock switches and engages it at once. Any other kind opens a two-step entry, where submit keeps
 * the first entry and compares the second with it. Only a match reaches the repository, and a
 * successful save engages the lock before the screen closes.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Sets the app lock up: pick a lock type, enter the secret twice, and it is stored (hashed) by
 * [AppLockRepository]; or turn the lock off. The device lock needs no secret of the app's own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppLockSetupScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val repository = LocalAppContainer.current.appLockRepository
    // The lock state is collected with lifecycle awareness, so the status text and the turn-off
    // button follow changes saved by the repository.
    val lockState by repository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // A null choice shows the list of kinds; a non-null choice shows the entry step for that kind.
    var choice by remember { mutableStateOf<LockChoice?>(null) }
    var input by remember { mutableStateOf("") }
    // The first entry, kept while the user repeats it.
    var first by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // This clears the entry but keeps the chosen kind, so the user repeats the same kind from its
    // first step.
    fun startOver() {
        input = ""
        first = null
        error = null
    }

    // Needs two calls with the same secret. For example, entering "1234" stores it as first and
    // clears the input. Entering "1234" again saves it, while "1243" resets both steps and shows
    // the mismatch message.
    fun submit(secret: String) {
        // If no kind is chosen, or the choice gives no method, the call does nothing.
        val method = choice?.method ?: return
        // The value is copied into a local so that it can be compared and smart-cast; the
        // delegated var cannot be smart-cast.
        val entered = first
        if (entered == null) {
            first = secret
            input = ""
            error = null
            return
        }
        if (entered != secret) {
            startOver()
            error = "That didn't match. Start again."
            return
        }
        // The save runs in the screen's coroutine scope, and its Result picks the branch. The
        // screen closes only after the lock is engaged.
        scope.launch {
            repository.setOwnSecret(method, secret)
                .onSuccess {
                    // The user has just proved the secret, so the app stays open.
                    repository.engageLock()
                    onBack()
                }
                .onFailure {
                    // After a failure the user starts both steps again and sees the failure's
                    // message.
                    startOver()
                    error = it.message
                }
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = { ToolTopBar("App lock", onBack) },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(NotebookSpacing.Standard),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.Medium),
        ) {
            // This local gives the when below a non-null kind to work with.
            val selected = choice
            if (selected == null) {
                // The method name is shown in lower case, so a PIN method reads as "pin".
                Text(
                    if (lockState.configured) "The app is locked with: ${lockState.method.name.lowercase()}" else "The app lock is off.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                LockChoice.entries.forEach { kind ->
                    LockChoiceRow(kind) {
                        // The device lock skips the entry steps. It is switched to, then engaged,
                        // then the screen closes, all in that order inside one coroutine.
                        if (kind == LockChoice.DEVICE) {
                            scope.launch {
                                repository.useDeviceLock()
                                repository.engageLock()
                                onBack()
                            }
                        } else {
                            choice = kind
                            startOver()
                        }
                    }
                }
                // Turning the lock off is offered only when a lock is configured.
                if (lockState.configured) {
                    TextButton(onClick = { scope.launch { repository.disable(); onBack() } }) {
                        Text("Turn the lock off")
                    }
                }
            } else {
                Text(
                    if (first == null) "Choose your ${selected.title.lowercase()}" else "Enter it again to confirm",
                    style = MaterialTheme.typography.titleMedium,
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                when (selected) {
                    LockChoice.PIN -> {
                        // The indicator receives only the length, so the digits themselves are
                        // never drawn.
                        PinIndicator(input.length)
                        Box(modifier = Modifier.widthIn(max = 320.dp)) {
                            // The keypad accepts up to 12 digits, and the button below enables
                            // from 4 digits. A PIN is therefore 4 to 12 digits long.
                            ExpressiveKeypad(
                                onDigitPressed = { if (input.length < 12) input += it },
                                onErasePressed = { input = input.dropLast(1) },
                            )
                        }
                        Button(onClick = { submit(input) }, enabled = input.length >= 4) {
                            Text(if (first == null) "Next" else "Save")
                        }
                    }
                    LockChoice.PATTERN -> {
                        Box(modifier = Modifier.widthIn(max = 320.dp)) {
                            // A pattern is submitted as soon as it is completed, as a string from
                            // joinDots, so this kind has no Next button. The first pattern drawn
                            // becomes the first entry, and the second is compared with it.
                            PatternPad(onPatternComplete = { nodes -> submit(AppLockRepository.joinDots(nodes)) })
                        }
                    }
                    else -> {
                        // The remaining kinds use a masked single-line field, and any non-empty
                        // text is accepted.
                        OutlinedTextField(
                            value = input,
                            onValueChange = { input = it },
                            modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
                            label = AppLockScreenComposables.passwordLabelLambda,
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                        Button(onClick = { submit(input) }, enabled = input.isNotEmpty()) {
                            Text(if (first == null) "Next" else "Save")
                        }
                    }
                }
                // Start over keeps the chosen kind and clears only the entry and the error.
                OutlinedButton(onClick = { startOver() }, content = AppLockScreenComposables.startOverLambda)
            }
        }
    }
}
