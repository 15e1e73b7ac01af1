/*
 * Decides whether the app's content or an unlock screen is shown, and draws that unlock screen.
 * AppLockGate reads two flows from the repository held in LocalAppContainer and shows
 * AppLockUnlock while a lock is configured and lockEngaged is false. The unlock screen reads the
 * configured method from the same state. It either collects a PIN, pattern or password and hands
 * it to repository.verify, or starts the system BiometricPrompt, whose success calls engageLock. A
 * polled lockout countdown disables the inputs after wrong attempts, and LockChoiceRow with a
 * private Row wrapper lays out one selectable lock type.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3ExpressiveApi::class)

package unnamed

import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows [content] unless the app lock is on and has not been passed yet; in that case the
 * unlock screen is shown instead.
 */
@Composable
fun AppLockGate(content: @Composable () -> Unit) {
    val repository = LocalAppContainer.current.appLockRepository
    val state by repository.state.collectAsStateWithLifecycle()
    // Both flows are collected with the lifecycle, so the gate re-evaluates whenever either one
    // emits.
    val secureWhenLocked by repository.lockEngaged.collectAsStateWithLifecycle()

    // With configured false the content shows straight away. Once lockEngaged turns true the
    // content replaces AppLockUnlock, which leaves composition and drops its remembered input and
    // error.
    if (state.configured && !secureWhenLocked) {
        AppLockUnlock(repository)
    } else {
        content()
    }
}

/**
 * The unlock screen: biometric / device credential, PIN, pattern or password, depending on
 * the configured lock type.
 */
@Composable
private fun AppLockUnlock(repository: AppLockRepository) {
    val lockState by repository.state.collectAsStateWithLifecycle()
    // Null when the host is not a FragmentActivity; startBiometric then returns without doing
    // anything, because BiometricPrompt is built from that activity.
    val fragmentActivity = LocalContext.current as? FragmentActivity
    val scope = rememberCoroutineScope()

    // Holds PIN digits or the password text; the pattern path never writes to it.
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Milliseconds left on the wrong-attempt lockout.
    var lockoutRemaining by remember { mutableStateOf(repository.remainingLockoutMillis) }

    // Verifies the entered secret; a wrong one clears the input and says why.
    fun submit(secret: String) {
        // Verification runs in a coroutine tied to this screen, so leaving the screen cancels a
        // check still in progress.
        scope.launch {
            if (repository.verify(secret)) {
                // On success the screen only clears the error; it goes away only when the gate's
                // flows change.
                error = null
            } else {
                input = ""
                // Read after verify, so a lockout started by this very attempt is reported. For
                // example, 2500 ms left gives 2500 / 1000 + 1 = 3, shown as "3s".
                val remaining = repository.remainingLockoutMillis
                error = if (remaining > 0L) {
                    "Too many attempts. Try again in ${remaining / 1000L + 1L}s."
                } else {
                    "That didn't match."
                }
            }
        }
    }

    fun startBiometric() {
        // Without a FragmentActivity there is no prompt and no message either.
        val activity = fragmentActivity ?: return
        // BIOMETRIC_STRONG | DEVICE_CREDENTIAL; before Android 11 that pair isn't offered, so
        // BIOMETRIC_WEAK | DEVICE_CREDENTIAL
        val authenticators = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 32783 else 33023
        // Nothing available to authenticate with: the screen stays locked and says so.
        if (BiometricManager.from(activity).canAuthenticate(authenticators) != 0) {
            error = "No biometric or device credential is available."
            return
        }
        // The main executor delivers the callbacks on the main thread, where the screen's Compose
        // state is written.
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Success goes to engageLock rather than verify. The gate reads lockEngaged,
                    // so that flow decides whether the content appears.
                    repository.engageLock()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // The system's own message, including the one for a cancelled prompt, replaces
                    // the prompt line until new input clears it.
                    error = errString.toString()
                }
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock Fylo")
                .setSubtitle("Authenticate to open your files")
                .setAllowedAuthenticators(authenticators)
                .build(),
        )
    }

    // Poll the lockout while it runs so the inputs re-enable once it is over.
    LaunchedEffect(lockState.lockedUntil) {
        // The effect is keyed on lockedUntil, so a new lockout restarts the loop. Every 500 ms it
        // copies the remaining time into state that the inputs read.
        while (repository.remainingLockoutMillis > 0L) {
            lockoutRemaining = repository.remainingLockoutMillis
            delay(500L)
        }
        // The loop exits only after a reading of zero or less, while the last stored value was
        // still above zero. Without this reset the inputs would stay disabled.
        lockoutRemaining = 0L
    }

    // The device lock type brings up the system prompt as soon as it is shown.
    LaunchedEffect(lockState.method) {
        // Keyed on the method, this fires on first composition and again only when the method
        // changes, not on every recomposition.
        if (lockState.method == LockMethod.DEVICE) {
            startBiometric()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier.fillMaxSize().padding(NotebookSpacing.Standard),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.Large, Alignment.CenterVertically),
        ) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(text = "Fylo is locked", style = MaterialTheme.typography.headlineSmallEmphasized)
            // An error takes the place of the prompt text.
            Text(
                text = error ?: when (lockState.method) {
                    LockMethod.PIN -> "Enter your PIN"
                    LockMethod.PATTERN -> "Draw your pattern"
                    LockMethod.PASSWORD -> "Enter your password"
                    else -> "Authenticate to continue"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            // Recomputed on each recomposition from the polled value, so every input re-enables
            // together once the countdown reaches zero.
            val lockedOut = lockoutRemaining > 0L

            // DEVICE, and any method not listed here, falls to the last branch, which only offers
            // to reopen the system prompt.
            when (lockState.method) {
                LockMethod.PIN -> {
                    PinIndicator(input.length)
                    Box(modifier = Modifier.widthIn(max = 320.dp)) {
                        ExpressiveKeypad(
                            onDigitPressed = { digit ->
                                if (input.length < 12) {
                                    // Capped at 12 digits, so a 13th press is ignored. Any
                                    // accepted digit clears a shown error.
                                    input += digit
                                    error = null
                                }
                            },
                            onErasePressed = { input = input.dropLast(1) },
                            isEnabled = !lockedOut,
                        )
                    }
                    // At least 4 digits are needed. With 3 entered the button stays disabled while
                    // the keypad still accepts more.
                    Button(
                        onClick = { submit(input) },
                        enabled = !lockedOut && input.length >= 4,
                    ) {
                        Text(text = "Unlock")
                    }
                }
                LockMethod.PATTERN -> {
                    Box(modifier = Modifier.widthIn(max = 320.dp)) {
                        // The finished node list is joined into one string by joinDots and
                        // verified like any other secret. The pattern never passes through input.
                        PatternPad(
                            onPatternComplete = { nodes: List<Int> ->
                                submit(AppLockRepository.joinDots(nodes))
                            },
                            isEnabled = !lockedOut,
                        )
                    }
                }
                LockMethod.PASSWORD -> {
                    // Every edit clears the error. The keyboard's Done action submits through the
                    // same path as the button.
                    OutlinedTextField(
                        value = input,
                        onValueChange = {
                            input = it
                            error = null
                        },
                        modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
                        enabled = !lockedOut,
                        label = { Text(text = "Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit(input) }),
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                    )
                    // An empty field keeps the button disabled.
                    Button(
                        onClick = { submit(input) },
                        enabled = !lockedOut && input.isNotEmpty(),
                    ) {
                        Text(text = "Unlock")
                    }
                }
                else -> {
                    // Brings the system prompt back after it was dismissed.
                    Button(onClick = { startBiometric() }) {
                        Text(text = "Try biometric again")
                    }
                }
            }
        }
    }
}

/**
 * One selectable lock type: its icon and title on a row, with the subtitle underneath.
 */
@Composable
fun LockChoiceRow(kind: LockChoice, onClick: () -> Unit) {
    // The whole Surface is the click target and spans the full width, so a tap anywhere on the
    // card selects the lock type.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(NotebookSpacing.Large),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.Medium),
        ) {
            // Resolves to the private Row at the bottom of this file, not to Compose's Row
            // directly.
            Row(
                horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.SmallMedium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = kind.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Text(
                    text = kind.title,
                    style = MaterialTheme.typography.titleSmallEmphasized,
                )
            }
            Text(
                text = kind.subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Forwards only arrangement and alignment to Compose's Row. Because it is declared in this file,
 * unqualified Row calls here resolve to it. Its content lambda has no RowScope receiver, so
 * RowScope modifiers such as weight are not reachable inside it.
 */
@Composable
private fun Row(
    horizontalArrangement: Arrangement.Horizontal,
    verticalAlignment: Alignment.Vertical,
    content: @Composable () -> Unit,
) {
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = verticalAlignment,
    ) {
        content()
    }
}
