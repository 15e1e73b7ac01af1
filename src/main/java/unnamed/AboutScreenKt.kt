/*
 * Builds the About screen: a header with the app logo and installed version, a stacked tab
 * selector, and one pane per tab below it. AboutScreen owns the selected tab and passes it down;
 * the selector reports taps back through a callback, and the `when` picks the pane. The update
 * pane asks Google Play's in-app update API for availability and may start a flexible update. The
 * privacy pane shows a hosted page in a WebView and falls back to a bundled copy. The licenses
 * pane lists open-source entries. All outbound links go through openLink, which ignores launch
 * failures.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularWavyProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AboutScreen(
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val context = LocalContext.current
  val version = remember {
    // getPackageInfo throws if the package can't be found, and versionName may be null.
    // runCatching turns a throw into null, and the elvis then falls back to "1.0". Because of
    // remember, the lookup runs once while the screen stays composed.
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "1.0"
  }
  // Plain remember keeps the tab across recompositions but not across activity recreation, so the
  // screen opens again on UPDATE after a configuration change.
  var tab by remember { mutableStateOf(AboutTab.UPDATE) }

  Scaffold(
    modifier = modifier,
    topBar = {
      TopBarContainer {
        TopAppBar(
          title = { Text("About") },
          navigationIcon = {
            IconButton(onClick = onBack) {
              Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
          },
          colors = topBarColors(),
        )
      }
    },
    containerColor = MaterialTheme.colorScheme.background,
  ) { padding ->
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding()),
    ) {
      // Only the Scaffold's top and bottom insets are applied to the column; each child sets its
      // own horizontal padding.
      AboutHeader(version)
      Spacer(Modifier.height(Spacing.large))
      AboutSelector(
        selected = tab,
        onTabSelected = { tab = it },
        modifier = Modifier.padding(horizontal = Spacing.large),
      )
      Spacer(Modifier.height(Spacing.large))
      Box(modifier = Modifier.fillMaxSize()) {
        // The `when` covers every AboutTab entry with no else branch, so adding an entry fails to
        // compile until a pane is mapped here.
        when (tab) {
          AboutTab.UPDATE -> UpdatePane(version)
          AboutTab.PRIVACY -> PrivacyPane()
          AboutTab.LICENSES -> LicensesPane()
        }
      }
    }
  }
}

@Composable
private fun AboutHeader(version: String) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(top = Spacing.medium),
    verticalArrangement = Arrangement.spacedBy(Spacing.small),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Image(
      painterResource(R.drawable.app_logo),
      null,
      Modifier.size(96.dp).clip(AppShapes.large),
    )
    Text("Fylo File Manager", style = MaterialTheme.typography.headlineSmall)
    Text(
      "Version $version",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}

@Composable
private fun AboutSelector(
  selected: AboutTab,
  onTabSelected: (AboutTab) -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    // Entries are drawn in declaration order. The index and total count go to pillShape, so each
    // row's shape can depend on its position in the stack.
    AboutTab.entries.forEachIndexed { index, tab ->
      val isSelected = tab == selected
      // Only the background fades between selected and unselected; the content color switches
      // instantly.
      val color by animateColorAsState(
        if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        label = "aboutTab",
      )
      val contentColor =
        if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = pillShape(index, AboutTab.entries.size),
        color = color,
      ) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .clickable { onTabSelected(tab) }
            .padding(horizontal = Spacing.large, vertical = Spacing.medium),
          horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(tab.icon, null, tint = contentColor)
          Text(
            text = tab.label,
            color = contentColor,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.titleSmall,
          )
        }
      }
    }
  }
}

/**
 * A click sets checking, clears the old status and requests the update info Task. Both listeners
 * reset checking and write a status message. While checking is true the button is disabled, so a
 * second request can't start before the first settles.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun UpdatePane(version: String) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  var checking by remember { mutableStateOf(false) }
  var status by remember { mutableStateOf<String?>(null) }
  // In-app updates need the installed app to come from Play; Play then installs the update in place.
  val updater = remember {
    // Remembered so the pane reuses one update manager instead of creating one on every
    // recomposition.
    com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(context)
  }
  // The launcher hosts the Play update flow's IntentSender. Its result is not read, so the status
  // text stays whatever was set before launch.
  val installLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
    androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult(),
  ) { }

  Column(
    modifier = Modifier.fillMaxSize().padding(horizontal = Spacing.large),
    verticalArrangement = Arrangement.spacedBy(Spacing.medium),
  ) {
    Text(
      "Fylo checks Google Play for a newer version and installs it in place.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
    )
    Button(
      onClick = {
        checking = true
        status = null
        val task = updater.appUpdateInfo
        task.addOnSuccessListener { info ->
          checking = false
          // Any availability other than the two handled values, such as an update already in
          // progress or an unknown state, falls to the generic message.
          when (info.updateAvailability()) {
            com.google.android.play.core.install.model.UpdateAvailability.UPDATE_NOT_AVAILABLE ->
              status = "You're on the latest version ($version)."
            com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE -> {
              status = "Update available — starting…"
              // If starting the flow throws, the status changes from "starting" to a hint to
              // update through the Play Store.
              runCatching {
                updater.startUpdateFlowForResult(
                  info,
                  installLauncher,
                  com.google.android.play.core.appupdate.AppUpdateOptions.defaultOptions(
                    com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE,
                  ),
                )
              }.onFailure {
                status = "Update available — open the Play Store to update."
              }
            }
            else -> status = "Update status isn't available right now."
          }
        }
        task.addOnFailureListener {
          checking = false
          status = "Couldn't reach Google Play. Install Fylo from the Play Store to get updates."
        }
      },
      modifier = Modifier.fillMaxWidth(),
      enabled = !checking,
    ) {
      // While the check is pending, the spinner replaces both the icon and the label.
      if (checking) CircularWavyProgressIndicator(Modifier.size(20.dp)) else {
        Icon(Icons.Default.SystemUpdate, null)
        Text("  Check for updates")
      }
    }
    // A null status shows nothing. Each new check clears the previous message before the request
    // goes out.
    status?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    // The store listing URL is built from this app's own package name, so it follows whatever
    // package is installed.
    TextButton(
      onClick = {
        context.openLink("https://play.google.com/store/apps/details?id=${context.packageName}")
      },
    ) { Text("Open Play Store") }
  }
}

@Composable
private fun PrivacyPane() {
  val context = LocalContext.current
  Column(
    modifier = Modifier.fillMaxSize(),
  ) {
    TextButton(
      onClick = { context.openLink("https://app-site.example/") },
      modifier = Modifier.padding(horizontal = Spacing.large),
    ) { Text("Privacy policy") }
    // The factory runs once, when the view is created. With no update block, recomposition never
    // reloads the page.
    AndroidView(
      modifier = Modifier.fillMaxSize(),
      factory = { ctx ->
        WebView(ctx).apply {
          settings.javaScriptEnabled = false
          settings.domStorageEnabled = false
          settings.builtInZoomControls = false
          // A transparent background lets the Compose background show through the page.
          setBackgroundColor(android.graphics.Color.TRANSPARENT)
          // The flag is captured by this WebView's client, so each created WebView gets at most
          // one fallback.
          var loadedError = false
          webViewClient = object : WebViewClient() {
            override fun onReceivedError(
              view: WebView,
              request: WebResourceRequest?,
              error: WebResourceError?,
            ) {
              // A null request gives `null == false`, which is false, so it is handled like a
              // main-frame error. Only a known subresource failure is ignored.
              if (request?.isForMainFrame == false) return
              // Falls back once to the bundled copy when the hosted page can't be loaded.
              if (!loadedError) {
                // The flag is set before loading the asset, so if the bundled page also reports an
                // error, no further reload is attempted.
                loadedError = true
                view.loadUrl("file:///android_asset/privacy_policy.html")
              }
            }
          }
          // The client is attached before this first load, so errors from the hosted page reach
          // onReceivedError.
          loadUrl("https://app-site.example/")
        }
      },
    )
  }
}

@Composable
private fun LicensesPane() {
  val context = LocalContext.current
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(start = Spacing.large, end = Spacing.large, bottom = Spacing.listBottom),
    verticalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    // The header is the lazy list's first item. Shape indices below come from the licenses list
    // itself, so the header does not shift them.
    item {
      FadedHeader(AboutTab.LICENSES.label)
    }
    items(OpenSourceLicenses.licenses) { item ->
      val index = OpenSourceLicenses.licenses.indexOf(item)
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = pillShape(index, OpenSourceLicenses.licenses.size),
        color = MaterialTheme.colorScheme.surface,
      ) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .clickable { context.openLink(item.url) }
            .padding(horizontal = Spacing.large, vertical = Spacing.medium),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
          Icon(Icons.Default.Code, null, tint = MaterialTheme.colorScheme.primaryContainer)
          Column(modifier = Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.titleSmall)
            // Author and license are joined by a middle dot (U+00B7) on one secondary line.
            Text(
              "${item.author} \u00b7 ${item.license}",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.labelMedium,
            )
          }
          Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            "Open project page",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
    }
  }
}

/**
 * Any exception from startActivity is swallowed, for example when no app can handle ACTION_VIEW
 * for the URI. The tap then does nothing and shows no message.
 */
private fun Context.openLink(url: String) {
  runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
