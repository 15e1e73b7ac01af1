/*
 * Drives a four-step first-run flow in Jetpack Compose: a welcome page with an animated tile grid
 * and a language button, a scrolling feature list, an embedded Pro page, and a storage-access
 * page. OnboardingScreen owns the saveable step and the storage-access flag. It wraps every step
 * except Pro in OnboardingPage, which puts the header with step dots and a skip button above a
 * column whose weighted body pushes OnboardingActions to the bottom. The access flag is read when
 * the screen starts, after the legacy permission dialog returns, and on every resume; it decides
 * both how the access page looks and what its primary button does. Page transitions and the
 * welcome tiles follow the system animator duration scale and become instant when that scale is 0.
 * The flow ends by calling onComplete, which the caller supplies together with
 * onRequestAllFilesAccess for Android 11 and later.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialShapes
import androidx.compose.material.icons.Icons
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EnhancedEncryption
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * Shows one step at a time and advances WELCOME, FEATURES, PRO, ACCESS. onComplete can be reached
 * from the skip button on any page built with OnboardingPage, from either button on the access
 * page, or from goToNextStep on ACCESS, so skipping on the first page ends the flow without
 * visiting the later steps.
 */
@Composable
fun OnboardingScreen(
    onRequestAllFilesAccess: () -> Unit,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once per context. A change to the animator setting while this screen stays composed is
    // not picked up until the context changes.
    val animationsEnabled = remember(context) { isAnimationEnabled(context) }
    // rememberSaveable keeps the step across configuration changes and activity recreation,
    // including the recreate done after picking a language, so the user returns to the same page
    // instead of restarting at WELCOME.
    var step by rememberSaveable { mutableStateOf(OnboardingStep.WELCOME) }
    // Plain remember is enough because the value is recomputed from the system on each fresh
    // composition. From then on, the launcher callback and the resume observer below keep it
    // current.
    var hasAccess by remember { mutableStateOf(hasStorageAccess(context)) }

    // Used only below API 30. The result map is ignored and access is re-read instead. Because
    // hasStorageAccess checks only the write permission, granting read but denying write still
    // leaves hasAccess false.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            hasAccess = hasStorageAccess(context)
        }

    // Access can be granted in system settings, so it is checked again whenever the screen resumes.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    hasAccess = hasStorageAccess(context)
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle owner changes, stops an old
        // observer from writing into this composition's state after the screen has left.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // A local function so that it reads the current step each time it is called. Only ACCESS ends
    // the flow; every earlier step moves exactly one step forward.
    fun goToNextStep() {
        when (step) {
            OnboardingStep.WELCOME -> step = OnboardingStep.FEATURES
            OnboardingStep.FEATURES -> step = OnboardingStep.PRO
            OnboardingStep.PRO -> step = OnboardingStep.ACCESS
            OnboardingStep.ACCESS -> onComplete()
        }
    }

    // Back on the Pro page moves on to access; back on access skips the Pro page.
    BackHandler(enabled = step != OnboardingStep.WELCOME) {
        // Runs only off the welcome page. There the handler is disabled, so back presses fall
        // through to whatever handles them next.
        step =
            when (step) {
                OnboardingStep.PRO -> OnboardingStep.ACCESS
                OnboardingStep.ACCESS -> OnboardingStep.FEATURES
                else -> OnboardingStep.WELCOME
            }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // Keyed on the step. On each change the old page fades out while the new one fades in and
        // grows from 98% of its size. With animations off every tween lasts 0 ms, so the swap
        // happens in one frame.
        AnimatedContent(
            targetState = step,
            transitionSpec = {
                val durationMillis = if (animationsEnabled) 220 else 0
                (fadeIn(tween(durationMillis)) + scaleIn(tween(durationMillis), initialScale = 0.98f)) togetherWith
                    fadeOut(tween(durationMillis))
            },
            label = "onboardingStep",
        ) { targetStep ->
            when (targetStep) {
                // The indices are 0, 1 and 3 because the Pro page, index 2, is drawn by
                // ProScreenHost without OnboardingPage and so shows no dots.
                OnboardingStep.WELCOME ->
                    OnboardingPage(stepIndex = 0, onSkip = onComplete) {
                        WelcomeContent(animationsEnabled)
                        OnboardingActions(
                            primaryText = stringResource(R.string.onboarding_welcome_start),
                            onPrimary = { goToNextStep() },
                        )
                    }
                // Zero page padding lets the feature list and its fading rows reach the screen
                // edges. The list's content padding and the actions' horizontalPadding put the
                // inset back where it is wanted.
                OnboardingStep.FEATURES ->
                    OnboardingPage(stepIndex = 1, onSkip = onComplete, horizontalPadding = 0.dp) {
                        FeatureShowcaseContent()
                        OnboardingActions(
                            primaryText = stringResource(R.string.onboarding_features_next),
                            onPrimary = { goToNextStep() },
                            horizontalPadding = Spacing.extraLarge,
                        )
                    }
                // Skip on this page advances to the access step instead of ending the flow, unlike
                // the skip button in the OnboardingPage header.
                OnboardingStep.PRO -> {
                    ProScreenHost(
                        onSkip = { goToNextStep() },
                        embedded = true,
                    )
                }
                OnboardingStep.ACCESS ->
                    OnboardingPage(stepIndex = 3, onSkip = onComplete) {
                        FileAccessContent(hasAccess)
                        OnboardingActions(
                            primaryText =
                                stringResource(
                                    if (hasAccess) R.string.onboarding_access_continue else R.string.onboarding_access_grant,
                                ),
                            onPrimary = {
                                if (hasAccess) {
                                    // Once access is held, the primary button finishes onboarding
                                    // and the secondary button is hidden, because secondaryText
                                    // becomes null.
                                    onComplete()
                                } else if (Build.VERSION.SDK_INT >= 30) {
                                    // From API 30 the grant happens outside this screen. The
                                    // resume observer picks up the new state when the user comes
                                    // back.
                                    onRequestAllFilesAccess()
                                } else {
                                    // Both legacy storage permissions are requested in one dialog.
                                    // The launcher callback re-reads access once the dialog
                                    // closes.
                                    launcher.launch(
                                        arrayOf(
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        ),
                                    )
                                }
                            },
                            secondaryText = if (hasAccess) null else stringResource(R.string.onboarding_access_later),
                            onSecondary = onComplete,
                        )
                    }
            }
        }
    }
}

/**
 * API 30 and above counts only the all-files grant reported by
 * Environment.isExternalStorageManager. Earlier versions count only WRITE_EXTERNAL_STORAGE, so
 * holding READ alone returns false.
 */
private fun hasStorageAccess(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= 30) {
        Environment.isExternalStorageManager()
    } else {
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

/**
 * A scale of 0, the value used when animations are turned off, gives false. The 1f default covers
 * a missing setting, and any exception falls back to true, so animations stay on when the setting
 * cannot be read.
 */
private fun isAnimationEnabled(context: Context): Boolean =
    try {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
    } catch (_: Throwable) {
        true
    }

/**
 * Frames a step by applying the safe-drawing insets first, then the caller's horizontal padding
 * and a medium vertical gap, and placing the header row above the content. The content runs in the
 * outer Column's scope, so a child given weight(1f) fills the height left between the header and
 * the actions.
 */
@Composable
fun OnboardingPage(
    stepIndex: Int,
    onSkip: () -> Unit,
    horizontalPadding: Dp = Spacing.extraLarge,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = horizontalPadding)
                .padding(vertical = Spacing.medium),
    ) {
        // Without page padding the header still keeps its own horizontal inset.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (horizontalPadding == 0.dp) Spacing.extraLarge else 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Fylo", style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The header row uses SpaceBetween, so the title sits at the start and this
                // dots-and-skip group at the end.
                StepDots(stepIndex)
                Spacer(modifier = Modifier.width(Spacing.small))
                TextButton(onClick = onSkip) {
                    Text(stringResource(R.string.onboarding_skip))
                }
            }
        }
        content()
    }
}

/**
 * Draws a fixed row of dots. The dot whose index equals currentIndex widens from 7 dp to 20 dp
 * with a spring, and the others stay 7 dp circles. An index outside 0..3 highlights none.
 */
@Composable
fun StepDots(currentIndex: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Four dots, matching the four steps OnboardingScreen switches between, even though the
        // Pro step renders none.
        repeat(4) { index ->
            val isActive = index == currentIndex
            // Each dot keeps its own animation state, and its label includes the index so tooling
            // can tell the dots apart. CircleShape on a 20 by 7 dp box gives the active dot
            // rounded ends.
            val width by animateDpAsState(
                targetValue = if (isActive) 20.dp else 7.dp,
                animationSpec = spring(stiffness = 400f),
                label = "stepDot$index",
            )
            val color =
                if (isActive) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                }
            Box(
                modifier =
                    Modifier
                        .height(7.dp)
                        .width(width)
                        .background(color, CircleShape),
            )
        }
    }
}

/**
 * Stacks a full-width primary button and, only when secondaryText is non-null, an outlined
 * secondary button below it, spaced by Spacing.small. Because it follows a weighted content block
 * in the page column, it sits at the bottom of the page.
 */
@Composable
private fun ColumnScope.OnboardingActions(
    primaryText: String,
    onPrimary: () -> Unit,
    secondaryText: String? = null,
    onSecondary: () -> Unit = {},
    horizontalPadding: Dp = 0.dp,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        Button(
            onClick = onPrimary,
            shapes = ButtonDefaults.shapes(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(primaryText)
        }
        if (secondaryText != null) {
            OutlinedButton(
                onClick = onSecondary,
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(secondaryText)
            }
        }
    }
}

/**
 * weight(1f) takes all the height left after the header and the action buttons. The centred
 * arrangement puts the tile grid, title, subtitle and language button in the middle of that space.
 */
@Composable
private fun ColumnScope.WelcomeContent(animated: Boolean) {
    Column(
        modifier =
            Modifier
                .weight(1f)
                .fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ShapeGrid(animated)
        Spacer(modifier = Modifier.height(Spacing.extraLarge))
        Text(
            stringResource(R.string.onboarding_welcome_title),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(modifier = Modifier.height(Spacing.small))
        Text(
            stringResource(R.string.onboarding_welcome_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(modifier = Modifier.height(Spacing.large))
        LanguagePickerButton()
    }
}

@Composable
private fun LanguagePickerButton() {
    val context = LocalContext.current
    // Null when the composition's context is not an Activity. In that case the language is still
    // applied, but the activity is not recreated.
    val activity = context as? Activity
    var showPicker by remember { mutableStateOf(false) }
    // Keyed on showPicker, so the current language is read again each time the sheet opens or
    // closes. This refreshes the button label after a selection.
    val currentLanguage = remember(showPicker) { LanguageManager.current(context) }

    OutlinedButton(
        onClick = { showPicker = true },
        shapes = ButtonDefaults.shapes(),
    ) {
        Icon(
            imageVector = Icons.Filled.Language,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(Spacing.small))
        // A language with a string resource shows its localised label; otherwise its displayName
        // is shown, cut to one line with an ellipsis.
        Text(
            currentLanguage.labelRes?.let { stringResource(it) } ?: currentLanguage.displayName,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    if (showPicker) {
        // The sheet flag is cleared before recreate, so it is already false if this composition
        // outlives the call. recreate runs only after LanguageManager.apply has returned.
        LanguageSheet(
            currentLanguage,
            onSelect = { language ->
                LanguageManager.apply(context, language)
                showPicker = false
                activity?.recreate()
            },
            onDismiss = { showPicker = false },
        )
    }
}

/**
 * Lays out four 88 dp tiles in a 2 by 2 grid. Tiles 0, 2 and 3 fade and grow in with staggered
 * delays and use the fixed shapes in tileShapes. Tile 1 falls from above and takes its outline
 * from the morph. When animated is false, every value starts at its end state and snap() is used,
 * so the grid appears already settled.
 */
@Composable
private fun ShapeGrid(animated: Boolean) {
    // Position in this list is the tile index that picks colours, delays and the special handling
    // of tile 1, so reordering changes all three.
    val icons = remember { listOf(Icons.Filled.Folder, Icons.Filled.Lock, Icons.Filled.Image, Icons.Filled.CloudUpload) }
    val tileShapes =
        remember {
            listOf(
                PolygonShape(MaterialShapes.Cookie9Sided),
                PolygonShape(MaterialShapes.Clover4Leaf),
                PolygonShape(MaterialShapes.Sunny),
                PolygonShape(MaterialShapes.Pentagon),
            )
        }
    val morph = rememberMorph(MaterialShapes.Circle, MaterialShapes.Clover4Leaf)
    // Starting both flags at !animated means the non-animated case draws the final layout on the
    // first frame, with no later state change.
    var tilesVisible by remember { mutableStateOf(!animated) }
    var tileLanded by remember { mutableStateOf(!animated) }

    // Sets tilesVisible at once so the staggered fades begin, then lands tile 1 after 140 ms. The
    // effect is keyed on animated, so a change to that flag runs the sequence again.
    LaunchedEffect(animated) {
        tilesVisible = true
        if (animated) {
            delay(140)
            tileLanded = true
        }
    }

    // The second tile drops in from above and morphs into its resting shape.
    val fall by animateFloatAsState(
        targetValue = if (tileLanded) 0f else 1f,
        animationSpec = if (animated) spring(dampingRatio = 0.46f, stiffness = 400f) else snap(),
        label = "shapeTileFall",
    )
    // The 420 ms tween waits 430 ms after tileLanded flips. Added to the 140 ms landing delay, the
    // outline change starts about 570 ms after the grid first composes and ends at about 990 ms.
    val settle by animateFloatAsState(
        targetValue = if (tileLanded) 1f else 0f,
        animationSpec = if (animated) tween(420, 430, FastOutSlowInEasing) else snap(),
        label = "shapeTileSettle",
    )

    Column(verticalArrangement = Arrangement.spacedBy(Spacing.medium)) {
        // chunked(2) splits the four icons into two rows of two, and idx = col + row * 2 recovers
        // the list position; for example, row 1, col 0 gives idx 2.
        icons.chunked(2).forEachIndexed { row, rowIcons ->
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.medium)) {
                rowIcons.forEachIndexed { col, icon ->
                    val idx = col + row * 2
                    // Tiles 0 to 2 use primary, tertiary and secondary with their matching
                    // on-colours. Tile 3, and any later index, falls back to surfaceContainerHigh.
                    val containerColor =
                        when (idx) {
                            0 -> MaterialTheme.colorScheme.primary
                            1 -> MaterialTheme.colorScheme.tertiary
                            2 -> MaterialTheme.colorScheme.secondary
                            else -> MaterialTheme.colorScheme.surfaceContainerHigh
                        }
                    val contentColor =
                        when (idx) {
                            0 -> MaterialTheme.colorScheme.onPrimary
                            1 -> MaterialTheme.colorScheme.onTertiary
                            2 -> MaterialTheme.colorScheme.onSecondary
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    // Every tile occupies the same fixed box. The falling tile's offset and the
                    // other tiles' scaling are not layout changes, so the grid never reflows while
                    // they animate.
                    Box(modifier = Modifier.size(88.dp)) {
                        if (idx == 1) {
                            // fall runs from 1 to 0. At 1 the tile is 130 dp above its slot and
                            // fully transparent; at 0.5 it is 65 dp up at half alpha. The 0.46
                            // damping ratio lets fall overshoot below 0, briefly placing the tile
                            // under its slot (fall −0.1 gives +13 dp), while coerceIn holds alpha
                            // at 1.
                            Surface(
                                modifier =
                                    Modifier
                                        .fillMaxSize()
                                        .offset(y = -(fall * 130f).dp)
                                        .graphicsLayer { alpha = (1f - fall).coerceIn(0f, 1f) },
                                shape = MorphShape(morph, settle),
                                color = containerColor,
                                contentColor = contentColor,
                            ) {
                                TileIcon(icon)
                            }
                        } else {
                            // The delay is idx * 60 ms, so tile 0 starts at once, tile 2 at 120 ms
                            // and tile 3 at 180 ms, each lasting 260 ms.
                            val appear by animateFloatAsState(
                                targetValue = if (tilesVisible) 1f else 0f,
                                animationSpec = if (animated) tween(260, idx * 60) else snap(),
                                label = "shapeTileAppear",
                            )
                            Surface(
                                modifier =
                                    Modifier
                                        .fillMaxSize()
                                        .graphicsLayer {
                                            alpha = appear
                                            // Scale rises from 0.8 at appear 0 to 1.0 at appear 1,
                                            // for example 0.9 halfway, while alpha follows appear
                                            // directly.
                                            val scale = appear * 0.2f + 0.8f
                                            scaleX = scale
                                            scaleY = scale
                                        },
                                shape = tileShapes[idx],
                                color = containerColor,
                                contentColor = contentColor,
                            ) {
                                TileIcon(icon)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Centres a 34 dp icon inside the whole tile. A null contentDescription leaves the icon
 * unannounced by accessibility services.
 */
@Composable
private fun TileIcon(icon: ImageVector) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
        )
    }
}

/**
 * Builds one lazy list: a heading item, then, for each group, a header item followed by that
 * group's rows. The same listState goes to scrollEdgeFade on every header and row so each can find
 * its own position in the viewport.
 */
@Composable
private fun ColumnScope.FeatureShowcaseContent() {
    val listState = rememberLazyListState()
    LazyColumn(
        modifier =
            Modifier
                .weight(1f)
                .fillMaxWidth(),
        state = listState,
        contentPadding =
            PaddingValues(
                start = Spacing.extraLarge,
                top = Spacing.large,
                end = Spacing.extraLarge,
                bottom = Spacing.large,
            ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        item(key = "showcase-heading") {
            Text(stringResource(R.string.onboarding_showcase_heading))
        }
        showcaseGroups.forEachIndexed { groupIndex, group ->
            val headerKey = "showcase-group-${group.titleRes}"
            item(key = headerKey) {
                // The first group's header gets no top padding because the heading item already
                // sits above it; later headers get Spacing.large to separate the groups. heading()
                // lets accessibility services jump between groups.
                Text(
                    stringResource(group.titleRes),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(
                                start = Spacing.extraSmall,
                                top = if (groupIndex == 0) 0.dp else Spacing.large,
                                bottom = Spacing.small,
                            ).semantics { heading() }
                            .scrollEdgeFade(listState, headerKey),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // The key passed to scrollEdgeFade must equal this lazy key, because the fade looks up
            // the item in visibleItemsInfo by key.
            items(group.items, key = { it.labelRes }) { item ->
                ShowcaseRow(
                    item = item,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.scrollEdgeFade(listState, item.labelRes),
                )
            }
        }
    }
}

// Fades and shrinks the item as it moves into the top or bottom 14% of the viewport.
private fun Modifier.scrollEdgeFade(
    state: LazyListState,
    key: Any,
): Modifier =
    graphicsLayer {
        // Runs inside the layer block, so the layout info read here is observed at the layer
        // stage. Scrolling then updates alpha and scale without recomposing the item.
        val layoutInfo = state.layoutInfo
        // When the key is not among the visible items, for example before the first layout pass,
        // the block returns without setting alpha or scale.
        val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.key == key } ?: return@graphicsLayer
        // For example, a 1000 px viewport starting at 0 gives a 140 px zone. A 100 px item at
        // offset 70 has a top overlap of 0 + 140 − 70 = 70 and no bottom overlap, giving fraction
        // 0.5, alpha 0.64 and scale 0.95.
        val fadeZone = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset) * 0.14f
        // Guards the division below when the viewport has no height yet.
        if (fadeZone <= 0f) return@graphicsLayer
        val itemTop = itemInfo.offset.toFloat()
        val itemBottom = itemInfo.size + itemTop
        // Takes the larger of the top and bottom overlaps, each clamped at 0. An item pushed a
        // full zone or more into either edge is capped at fraction 1, which gives alpha 0.28 and
        // scale 0.9.
        val fraction =
            (
                max(
                    (layoutInfo.viewportStartOffset + fadeZone - itemTop).coerceAtLeast(0f),
                    (itemBottom - (layoutInfo.viewportEndOffset - fadeZone)).coerceAtLeast(0f),
                ) / fadeZone
            ).coerceIn(0f, 1f)
        alpha = 1f - 0.72f * fraction
        val scale = 1f - fraction * 0.1f
        scaleX = scale
        scaleY = scale
    }

/**
 * Renders one feature: a 38 dp circular icon badge, then the label with an optional pill, and the
 * description below. weight(1f, fill = false) lets a long label shrink and wrap so the pill keeps
 * its room, while a short label stays at its natural width beside the pill.
 */
@Composable
private fun ShowcaseRow(
    item: ShowcaseItem,
    shape: Shape,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
    ) {
        Row(
            modifier = Modifier.padding(Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary,
            ) {
                Box(
                    modifier = Modifier.size(38.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = item.icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(item.labelRes),
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The pill appears only for items built with large = true in showcaseGroups.
                    if (item.large) {
                        ProPill()
                    }
                }
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    stringResource(item.descRes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * CircleShape on a surface wider than it is tall gives fully rounded ends around the badge text.
 */
@Composable
private fun ProPill() {
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Text(stringResource(R.string.onboarding_pro_badge))
    }
}

/**
 * Centres the access status in the weighted space. Colour, icon, title and body all switch on
 * hasAccess, while the closing note is shown in both states. The page recomposes whenever
 * OnboardingScreen updates hasAccess, so it changes to the granted look as soon as the user
 * returns with access.
 */
@Composable
private fun ColumnScope.FileAccessContent(hasAccess: Boolean) {
    // remember keeps a single shape instance across the recompositions caused by hasAccess
    // changes.
    val iconShape = remember { PolygonShape(MaterialShapes.Sunny) }
    Column(
        modifier =
            Modifier
                .weight(1f)
                .fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            shape = iconShape,
            color = if (hasAccess) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary,
            contentColor = if (hasAccess) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSecondary,
        ) {
            Box(
                modifier = Modifier.size(108.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (hasAccess) Icons.Filled.CheckCircle else Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(46.dp),
                )
            }
        }
        Spacer(modifier = Modifier.height(Spacing.extraLarge))
        Text(
            stringResource(
                if (hasAccess) R.string.onboarding_access_granted_title else R.string.onboarding_access_required_title,
            ),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(modifier = Modifier.height(Spacing.small))
        Text(
            stringResource(
                if (hasAccess) R.string.onboarding_access_granted_body else R.string.onboarding_access_required_body,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(modifier = Modifier.height(Spacing.medium))
        Text(
            stringResource(R.string.onboarding_access_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Static data for the feature list: eight groups in display order holding 42 rows, 13 of them
 * flagged large = true and so shown with the pill. Each labelRes serves as both a lazy-list key
 * and a scrollEdgeFade key, and each titleRes feeds a header key, so both must stay unique across
 * all groups.
 */
private val showcaseGroups =
    listOf(
        ShowcaseGroup(
            R.string.showcase_group_1_title,
            listOf(
                ShowcaseItem(Icons.Filled.FolderOpen, R.string.showcase_group_1_item_1_title, R.string.showcase_group_1_item_1_desc),
                ShowcaseItem(Icons.Filled.Search, R.string.showcase_group_1_item_2_title, R.string.showcase_group_1_item_2_desc),
                ShowcaseItem(Icons.Filled.ContentCopy, R.string.showcase_group_1_item_3_title, R.string.showcase_group_1_item_3_desc),
                ShowcaseItem(Icons.Filled.DriveFileRenameOutline, R.string.showcase_group_1_item_4_title, R.string.showcase_group_1_item_4_desc),
                ShowcaseItem(Icons.Filled.Delete, R.string.showcase_group_1_item_5_title, R.string.showcase_group_1_item_5_desc),
                ShowcaseItem(Icons.Filled.Archive, R.string.showcase_group_1_item_6_title, R.string.showcase_group_1_item_6_desc),
                ShowcaseItem(Icons.Filled.Star, R.string.showcase_group_1_item_7_title, R.string.showcase_group_1_item_7_desc),
                ShowcaseItem(Icons.Filled.Bookmark, R.string.showcase_group_1_item_8_title, R.string.showcase_group_1_item_8_desc),
                ShowcaseItem(Icons.Filled.Label, R.string.showcase_group_1_item_9_title, R.string.showcase_group_1_item_9_desc),
                ShowcaseItem(Icons.Filled.ViewColumn, R.string.showcase_group_1_item_10_title, R.string.showcase_group_1_item_10_desc, large = true),
            ),
        ),
        ShowcaseGroup(
            R.string.showcase_group_2_title,
            listOf(
                ShowcaseItem(Icons.Filled.Image, R.string.showcase_group_2_item_1_title, R.string.showcase_group_2_item_1_desc, large = true),
                ShowcaseItem(Icons.Filled.Movie, R.string.showcase_group_2_item_2_title, R.string.showcase_group_2_item_2_desc),
                ShowcaseItem(Icons.Filled.MusicNote, R.string.showcase_group_2_item_3_title, R.string.showcase_group_2_item_3_desc, large = true),
                ShowcaseItem(Icons.Filled.PictureAsPdf, R.string.showcase_group_2_item_4_title, R.string.showcase_group_2_item_4_desc, large = true),
            ),
        ),
        ShowcaseGroup(
            R.string.showcase_group_3_title,
            listOf(
                ShowcaseItem(Icons.Filled.CloudUpload, R.string.showcase_group_3_item_1_title, R.string.showcase_group_3_item_1_desc),
                ShowcaseItem(Icons.Filled.Description, R.string.showcase_group_3_item_2_title, R.string.showcase_group_3_item_2_desc),
                ShowcaseItem(Icons.Filled.Code, R.string.showcase_group_3_item_3_title, R.string.showcase_group_3_item_3_desc),
                ShowcaseItem(Icons.Filled.TableChart, R.string.showcase_group_3_item_4_title, R.string.showcase_group_3_item_4_desc),
                ShowcaseItem(Icons.Filled.MenuBook, R.string.showcase_group_3_item_5_title, R.string.showcase_group_3_item_5_desc),
                ShowcaseItem(Icons.Filled.Storage, R.string.showcase_group_3_item_6_title, R.string.showcase_group_3_item_6_desc),
                ShowcaseItem(Icons.Filled.Edit, R.string.showcase_group_3_item_7_title, R.string.showcase_group_3_item_7_desc, large = true),
            ),
        ),
        ShowcaseGroup(
            R.string.showcase_group_4_title,
            listOf(
                ShowcaseItem(Icons.Filled.Shield, R.string.showcase_group_4_item_1_title, R.string.showcase_group_4_item_1_desc),
                ShowcaseItem(Icons.Filled.Lock, R.string.showcase_group_4_item_2_title, R.string.showcase_group_4_item_2_desc, large = true),
                ShowcaseItem(Icons.Filled.EnhancedEncryption, R.string.showcase_group_4_item_3_title, R.string.showcase_group_4_item_3_desc),
                ShowcaseItem(Icons.Filled.DeleteForever, R.string.showcase_group_4_item_4_title, R.string.showcase_group_4_item_4_desc),
                ShowcaseItem(Icons.Filled.Fingerprint, R.string.showcase_group_4_item_5_title, R.string.showcase_group_4_item_5_desc),
            ),
        ),
        ShowcaseGroup(
            R.string.showcase_group_5_title,
            listOf(
                ShowcaseItem(Icons.Filled.Computer, R.string.showcase_group_5_item_1_title, R.string.showcase_group_5_item_1_desc),
                ShowcaseItem(Icons.Filled.Wifi, R.string.showcase_group_5_item_2_title, R.string.showcase_group_5_item_2_desc),
                ShowcaseItem(Icons.Filled.Cast, R.string.showcase_group_5_item_3_title, R.string.showcase_group_5_item_3_desc),
                ShowcaseItem(Icons.Filled.Cloud, R.string.showcase_group_5_item_4_title, R.string.showcase_group_5_item_4_desc, large = true),
                ShowcaseItem(Icons.Filled.Dns, R.string.showcase_group_5_item_5_title, R.string.showcase_group_5_item_5_desc, large = true),
            ),
        ),
        ShowcaseGroup(
            R.string.showcase_group_6_title,
            listOf(
                ShowcaseItem(Icons.Filled.AutoAwesome, R.string.showcase_group_6_item_1_title, R.string.showcase_group_6_item_1_desc),
                ShowcaseItem(Icons.Filled.Chat, R.string.showcase_group_6_item_2_title, R.string.showcase_group_6_item_2_desc, large = true),
                ShowcaseItem(Icons.Filled.ImageSearch, R.string.showcase_group_6_item_3_title, R.string.showcase_group_6_item_3_desc, large = true),
                ShowcaseItem(Icons.Filled.ContentCut, R.string.showcase_group_6_item_4_title, R.string.showcase_group_6_item_4_desc, large = true),
            ),
        ),
        ShowcaseGroup(
            R.string.showcase_group_7_title,
            listOf(
                ShowcaseItem(Icons.Filled.Widgets, R.string.showcase_group_7_item_1_title, R.string.showcase_group_7_item_1_desc),
                ShowcaseItem(Icons.Filled.Schedule, R.string.showcase_group_7_item_2_title, R.string.showcase_group_7_item_2_desc, large = true),
                ShowcaseItem(Icons.Filled.Usb, R.string.showcase_group_7_item_3_title, R.string.showcase_group_7_item_3_desc),
                ShowcaseItem(Icons.Filled.Analytics, R.string.showcase_group_7_item_4_title, R.string.showcase_group_7_item_4_desc, large = true),
            ),
        ),
        ShowcaseGroup(
            R.string.showcase_group_8_title,
            listOf(
                ShowcaseItem(Icons.Filled.Palette, R.string.showcase_group_8_item_1_title, R.string.showcase_group_8_item_1_desc),
                ShowcaseItem(Icons.Filled.DarkMode, R.string.showcase_group_8_item_2_title, R.string.showcase_group_8_item_2_desc),
                ShowcaseItem(Icons.Filled.Language, R.string.showcase_group_8_item_3_title, R.string.showcase_group_8_item_3_desc),
            ),
        ),
    )
