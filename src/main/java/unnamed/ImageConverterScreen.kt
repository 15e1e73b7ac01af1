package unnamed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** Image converter: writes a picked image again as PNG, JPG, WEBP or BMP. */
@Composable
fun ImageConverterScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val picked = remember { mutableStateOf<Uri?>(null) }
    val format = remember { mutableStateOf(ImageFormat.PNG) }
    val quality = remember { mutableIntStateOf(90) }
    val busy = remember { mutableStateOf(false) }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) picked.value = uri }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(ImageTools.mimeType(format.value))) { output ->
        val source = picked.value
        if (output == null || source == null) return@rememberLauncherForActivityResult
        scope.launch {
            busy.value = true
            val result = ImageTools.convert(context, source, output, format.value, quality.intValue)
            busy.value = false
            snackbarHostState.showSnackbar(result.fold({ "Converted to ${format.value.name}" }, { it.message ?: "Failed" }))
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = ImageConverterSingletons.imageConverterTitle,
                    navigationIcon = { IconButton(onClick = onBack, content = ImageConverterSingletons.backIcon) },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(Dimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemGap),
        ) {
            Text("Convert an image to another format.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            val uri = picked.value
            PickFileButton(uri?.let { displayName(context, it) } ?: "Pick image", Icons.Default.Image) { pick.launch("image/*") }
            if (uri != null) MediaStrip(listOf(uri), MediaKind.IMAGE, 0) {}
            ConnectedToggleGroup(ImageFormat.entries, format.value, { format.value = it }, labelOf = { it.name }, equalWidth = true)
            if (format.value == ImageFormat.JPG || format.value == ImageFormat.WEBP) {
                Text("Quality ${quality.intValue}", style = MaterialTheme.typography.titleSmall)
                Slider(value = quality.intValue.toFloat(), onValueChange = { quality.intValue = it.toInt() }, valueRange = 10f..100f)
            }
            mediaOperationButton("Convert", uri != null, busy.value) {
                save.launch("${baseName(uri?.let { displayName(context, it) })}.${ImageTools.extension(format.value)}")
            }
        }
    }
}
