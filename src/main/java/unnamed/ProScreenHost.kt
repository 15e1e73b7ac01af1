/*
 * Shows the Pro pitch or a thank-you line, depending on the billing `isPro` flow. While the user
 * is not Pro, it also offers purchase and restore. The flag is collected as lifecycle-aware state,
 * so once a purchase or restore makes it true, both buttons drop out and the last button reads
 * "Done". A purchase that can't start leaves an error line under the buttons. `onSkip` is the
 * caller's exit in every state.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The Pro page (routes "pro" and "premium", and the Pro step of onboarding): what Pro unlocks, and
 * the purchase. embedded drops the outer padding when a host page already gives it.
 */
@Composable
fun ProScreenHost(onSkip: () -> Unit, embedded: Boolean = false, modifier: Modifier = Modifier) {
    val billing = LocalAppContainer.current.billing
    val isPro by billing.isPro.collectAsStateWithLifecycle()
    // Starts as null and is set only when `purchasePro` returns false. Nothing here clears it, so
    // the error text stays for as long as this screen stays in composition.
    var message by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(if (embedded) 0.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Pro", style = MaterialTheme.typography.headlineMedium)
        Text(
            if (isPro) "Pro is active on this device. Thank you!"
            else "Pro unlocks vault encryption, icon packs, folder colours, automation, Shizuku access and the on-device AI tools.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // Purchase and restore exist only while not Pro. They leave the composition on the first
        // recomposition after `isPro` turns true.
        if (!isPro) {
            // `purchasePro` returns a Boolean. False is taken to mean purchases are unavailable
            // here, and that is the only case that sets the message.
            Button(
                onClick = {
                    if (!billing.purchasePro()) message = "Purchases aren't available on this device."
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Get Pro") }
            // Restore only calls `billing.refresh` and shows no result of its own. The screen
            // changes only if the `isPro` flow then emits true.
            TextButton(onClick = { billing.refresh() }, modifier = Modifier.fillMaxWidth()) {
                Text("Restore purchase")
            }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) {
            // One button covers both exits: closing after a purchase ("Done") and declining the
            // offer ("Not now").
            Text(if (isPro) "Done" else "Not now")
        }
    }
}
