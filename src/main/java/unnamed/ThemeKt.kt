/*
 * Builds the app's Material theme from user settings. FyloTheme first decides dark or light, then
 * picks a ColorScheme in priority order: forced seed, wallpaper colours on Android 12+, AMOLED
 * base, then a tinted base. It reads the system animator scale to choose the type scale and
 * provides LocalDisplayDensity. It then hands off to ProvideThemeContent, which adds fixed shapes
 * and a motion scheme to MaterialTheme. The seed helpers map AccentPalette2 entries to colour
 * literals and derive scheme roles from them, and toAmoledScheme rewrites only the background and
 * surface roles.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext

/**
 * FyloTheme provides only LocalDisplayDensity. A read of any of these locals outside a matching
 * provider gets the private default below; for example, LocalSeedColor yields
 * HighlightColor.YELLOW. With compositionLocalOf, changing a provided value recomposes only the
 * readers.
 */
val LocalDisplayDensity: ProvidableCompositionLocal<Density> = compositionLocalOf { defaultDensity() }
val LocalSeedColor: ProvidableCompositionLocal<HighlightColor> = compositionLocalOf { defaultSeedColor() }
val LocalReduceMotion: ProvidableCompositionLocal<Boolean> = compositionLocalOf { defaultReduceMotion() }

private fun defaultReduceMotion(): Boolean = false

private fun defaultSeedColor(): HighlightColor = HighlightColor.YELLOW

private fun defaultDensity(): Density {
    return Density.COMFORTABLE
}

@Composable
fun ProvideThemeContent(
    colorScheme: ColorScheme,
    typography: TypeScaleProvider,
    content: @Composable () -> Unit
) {
    // Shapes and motion scheme are fixed here, so only colours and type scale vary with the
    // caller's arguments.
    val shapes = CornerShapes.b()
    val motionScheme = MotionSchemes.a()

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        shapes = shapes,
        motionScheme = motionScheme,
        content = {
            ThemeBody(content)
        }
    )
}

@Composable
fun ThemeBody(content: @Composable () -> Unit) {
    ThemeSurface.InvokeSurface(content)
}

@Composable
fun FyloTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    dynamicColor: Boolean = true,
    seedColor: AccentPalette2 = AccentPalette2.INDIGO,
    forceSeed: Boolean = false,
    motionMode: MotionMode = MotionMode.EXPRESSIVE,
    contrast: Int = 50,
    density: Density = Density.COMFORTABLE,
    content: @Composable () -> Unit
) {
    // 1. Dark mode detection
    val isDark = when (themeMode) {
        // SYSTEM defers to SystemTheme.a(). AMOLED counts as dark, so later isDark checks treat it
        // like DARK.
        ThemeMode.SYSTEM -> SystemTheme.a()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK, ThemeMode.AMOLED -> true
    }

    // 2. Color Scheme Logic
    val context = LocalContext.current
    // Branches are tried top to bottom, so forceSeed beats dynamicColor and both beat themeMode.
    // AMOLED with dynamicColor on API 33 gets the dark wallpaper scheme passed through
    // toAmoledScheme. The same call on API 30 skips that branch and gets BaseSchemes.a(). AMOLED
    // with forceSeed gets dynamicSchemeFromSeed(dark = true) with no AMOLED surfaces.
    val colorScheme = when {
        // User wants custom seed?
        forceSeed -> {
            val seedValue = seedColor.seedColorValue()
            dynamicSchemeFromSeed(seedValue, isDark)
        }

        // User wants dynamic AND it's supported?
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The SDK check above guards these Context-based calls: DynamicColors.a is used for
            // dark and DynamicColors.d for light.
            val wallpaperScheme = if (isDark) DynamicColors.a(context) else DynamicColors.d(context)

            // AMOLED: keep the wallpaper colors but darken the backgrounds and surfaces.
            if (themeMode == ThemeMode.AMOLED) {
                wallpaperScheme.toAmoledScheme()
            } else {
                wallpaperScheme
            }
        }
        // seedColor has no effect here or in the wallpaper branch. It matters only with forceSeed
        // or in the two branches below, where seedColorScheme edits the base chosen by isDark.
        themeMode == ThemeMode.AMOLED -> BaseSchemes.a()
        isDark -> seedColor.seedColorScheme(BaseSchemes.b(), true)
        else -> seedColor.seedColorScheme(BaseSchemes.c(), false)
    }

    // Check Accessibility Global Animator Scale
    val isSystemAnimatorDisabled = isAnimationDisabled(context)

    // 3. Select by motion settings
    val typography = when {
        // A zero animator scale overrides motionMode. Scale 0 with EXPRESSIVE gives
        // DefaultTypeScales.b, while scale 0.5 with STANDARD gives TypeScaleProvider.b().
        isSystemAnimatorDisabled || motionMode == MotionMode.REDUCED -> {
            DefaultTypeScales.b
        }

        motionMode == MotionMode.STANDARD -> {
            TypeScaleProvider.b()
        }

        else -> {
            // contrast is read only in this branch, so it has no effect under REDUCED, under
            // STANDARD, or when the animator is disabled.
            ContrastTypeScale(contrast)
        }
    }

    // The density is provided outside ProvideThemeContent so that ThemeBody and content can read
    // LocalDisplayDensity.
    CompositionLocalProvider(
        LocalDisplayDensity provides density
    ) {
        ProvideThemeContent(
            colorScheme = colorScheme,
            typography = typography,
            content = content
        )
    }
}

// Tints the primary colors of the base scheme with the accent color; INDIGO keeps the base scheme.
fun AccentPalette2.seedColorScheme(base: ColorScheme, dark: Boolean): ColorScheme {
    // INDIGO leaves through the return inside the when, so seedVal is only ever set for the other
    // entries. Their literals repeat those in seedColorValue, so changing an accent means editing
    // both tables.
    val seedVal = when (this) {
        AccentPalette2.INDIGO -> return base
        AccentPalette2.BLUE -> ColorMath.d(0xFF2F6BE0)
        AccentPalette2.TEAL -> ColorMath.d(0xFF1F8A8A)
        AccentPalette2.CYAN -> ColorMath.d(0xFF0E8FB0)
        AccentPalette2.GREEN -> ColorMath.d(0xFF3D9A50)
        AccentPalette2.LIME -> ColorMath.d(0xFF6E9A1F)
        AccentPalette2.AMBER -> ColorMath.d(0xFFC08A16)
        AccentPalette2.ORANGE -> ColorMath.d(0xFFD9822B)
        AccentPalette2.RED -> ColorMath.d(0xFFC5423B)
        AccentPalette2.ROSE -> ColorMath.d(0xFFC33B5E)
        AccentPalette2.PINK -> ColorMath.d(0xFFB33B72)
        AccentPalette2.PURPLE -> ColorMath.d(0xFF8A46C4)
        AccentPalette2.VIOLET -> ColorMath.d(0xFF6A4BC9)
        AccentPalette2.BROWN -> ColorMath.d(0xFF8A5A44)
    }

    // Dark: only the four primary roles are replaced, each computed by ColorMath.h from seedVal, a
    // companion colour and a weight. Every other role keeps base's value.
    if (dark) {
        return base.copy(
            primary = ColorMath.h(seedVal, Color2.ColorCompanion.f(), 0.4f),
            onPrimary = ColorMath.h(seedVal, Color2.ColorCompanion.a(), 0.65f),
            primaryContainer = ColorMath.h(seedVal, Color2.ColorCompanion.a(), 0.45f),
            onPrimaryContainer = ColorMath.h(seedVal, Color2.ColorCompanion.f(), 0.75f)
        )
    }
    // Light: seedVal itself becomes primary and Color2.ColorCompanion.f() becomes onPrimary; only
    // the two container roles are derived.
    return base.copy(
        primary = seedVal,
        onPrimary = Color2.ColorCompanion.f(),
        primaryContainer = ColorMath.h(seedVal, Color2.ColorCompanion.f(), 0.78f),
        onPrimaryContainer = ColorMath.h(seedVal, Color2.ColorCompanion.a(), 0.6f)
    )
}

// Create a scheme from a single seed color (Dynamic Scheme)
fun dynamicSchemeFromSeed(seed: Long, dark: Boolean): ColorScheme {
    // Every listed role comes from the single seed through ColorMath.h, paired with
    // Color2.ColorCompanion.f() or .a() and a weight. In the dark branch the surface-container
    // weights against a() run 0.93 (Lowest), 0.87, 0.83, 0.77, 0.71 (Highest). Keep that order
    // when tuning.
    return if (dark) {
        ColorSchemes.g(
            primary = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.4f),
            onPrimary = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.7f),
            primaryContainer = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.55f),
            onPrimaryContainer = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.8f),

            secondary = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.28f),
            onSecondary = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.7f),
            secondaryContainer = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.6f),
            onSecondaryContainer = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.8f),

            tertiary = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.34f),
            onTertiary = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.7f),

            background = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.9f),
            onBackground = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.85f),
            surface = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.9f),
            onSurface = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.85f),

            surfaceVariant = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.72f),
            onSurfaceVariant = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.62f),

            inverseSurface = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.85f),
            inverseOnSurface = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.85f),

            outline = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.4f),
            outlineVariant = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.58f),

            surfaceContainer = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.83f),
            surfaceContainerHigh = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.77f),
            surfaceContainerHighest = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.71f),
            surfaceContainerLow = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.87f),
            surfaceContainerLowest = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.93f)
        )
    } else {
        // Light: seed is used directly for primary and tertiary, and f() directly for onPrimary,
        // onSecondary, onTertiary and surfaceContainerLowest. The other container weights against
        // f() run 0.9 (Low), 0.86, 0.82, 0.78 (Highest).
        ColorSchemes.m(
            primary = seed,
            onPrimary = Color2.ColorCompanion.f(),
            primaryContainer = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.74f),
            onPrimaryContainer = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.55f),

            secondary = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.12f),
            onSecondary = Color2.ColorCompanion.f(),
            secondaryContainer = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.8f),
            onSecondaryContainer = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.55f),

            tertiary = seed,
            onTertiary = Color2.ColorCompanion.f(),

            background = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.93f),
            onBackground = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.78f),
            surface = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.93f),
            onSurface = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.78f),

            surfaceVariant = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.82f),
            onSurfaceVariant = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.52f),

            inverseSurface = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.8f),
            inverseOnSurface = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.9f),

            outline = ColorMath.h(seed, Color2.ColorCompanion.a(), 0.42f),
            outlineVariant = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.62f),

            surfaceContainer = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.86f),
            surfaceContainerHigh = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.82f),
            surfaceContainerHighest = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.78f),
            surfaceContainerLow = ColorMath.h(seed, Color2.ColorCompanion.f(), 0.9f),
            surfaceContainerLowest = Color2.ColorCompanion.f()
        )
    }
}

/**
 * FyloTheme's forceSeed branch feeds this value into dynamicSchemeFromSeed. Unlike
 * seedColorScheme, it gives INDIGO its own literal.
 */
fun AccentPalette2.seedColorValue(): Long {
    return when (this) {
        AccentPalette2.INDIGO -> ColorMath.d(0xFF5A5FD6)
        AccentPalette2.BLUE -> ColorMath.d(0xFF2F6BE0)
        AccentPalette2.TEAL -> ColorMath.d(0xFF1F8A8A)
        AccentPalette2.CYAN -> ColorMath.d(0xFF0E8FB0)
        AccentPalette2.GREEN -> ColorMath.d(0xFF3D9A50)
        AccentPalette2.LIME -> ColorMath.d(0xFF6E9A1F)
        AccentPalette2.AMBER -> ColorMath.d(0xFFC08A16)
        AccentPalette2.ORANGE -> ColorMath.d(0xFFD9822B)
        AccentPalette2.RED -> ColorMath.d(0xFFC5423B)
        AccentPalette2.ROSE -> ColorMath.d(0xFFC33B5E)
        AccentPalette2.PINK -> ColorMath.d(0xFFB33B72)
        AccentPalette2.PURPLE -> ColorMath.d(0xFF8A46C4)
        AccentPalette2.VIOLET -> ColorMath.d(0xFF6A4BC9)
        AccentPalette2.BROWN -> ColorMath.d(0xFF8A5A44)
    }
}

/**
 * Reads the global animator duration scale, defaulting to 1.0 when unset. Only an exact 0.0 counts
 * as disabled, so 0.5 returns false, and any exception also returns false. It is not observed
 * state, so a settings change takes effect only when FyloTheme recomposes.
 */
fun isAnimationDisabled(context: Context): Boolean {
    return try {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) == 0.0f
    } catch (e: Exception) {
        false
    }
}

/**
 * Returns a copy with background, surface and the five surfaceContainer roles replaced. Primary,
 * secondary, tertiary and the on-colours stay as in the receiver, so wallpaper accents survive.
 */
fun ColorScheme.toAmoledScheme(): ColorScheme {
    val voidBlack = Color2.ColorCompanion.a()

    return this.copy(
        // Background and surface go to pure black, containers to near-black tones
        background = voidBlack,
        surface = voidBlack,

        surfaceContainer = ColorMath.d(0xFF0F0F12),
        surfaceContainerHigh = ColorMath.d(0xFF17171B),
        surfaceContainerHighest = ColorMath.d(0xFF202024),

        surfaceContainerLow = ColorMath.d(0xFF0A0A0A),
        surfaceContainerLowest = voidBlack
    )
}
