/*
 * Builds the app's Material theme from user settings. FyloTheme first decides dark or light, then
 * picks a ColorScheme in priority order: forced seed, wallpaper colours on Android 12+, AMOLED
 * base, then a tinted base. It reads the system animator scale to choose the type scale and
 * provides LocalDisplayDensity. It then hands off to ProvideThemeContent, which adds fixed shapes
 * and a motion scheme to MaterialTheme. The seed helpers map AccentPalette entries to colour
 * literals and derive scheme roles from them, and toAmoledScheme rewrites only the background and
 * surface roles.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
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
    motionScheme: MotionScheme,
    content: @Composable () -> Unit
) {
    // Shapes and type scale are fixed here, so only colours and motion vary with the caller's
    // arguments.
    val shapes = Shapes()

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = shapes,
        motionScheme = motionScheme,
        content = {
            ThemeBody(content)
        }
    )
}

@Composable
fun ThemeBody(content: @Composable () -> Unit) {
    Surface(content = content)
}

@Composable
fun FyloTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    dynamicColor: Boolean = true,
    accentPalette: AccentPalette = AccentPalette.INDIGO,
    monochrome: Boolean = false,
    motionMode: MotionMode = MotionMode.EXPRESSIVE,
    springEnergy: Int = 50,
    density: Density = Density.COMFORTABLE,
    content: @Composable () -> Unit
) {
    // 1. Dark mode detection
    val isDark = when (themeMode) {
        // SYSTEM defers to isSystemInDarkTheme(). AMOLED counts as dark, so later isDark checks treat it
        // like DARK.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK, ThemeMode.AMOLED -> true
    }

    // 2. Color Scheme Logic
    val context = LocalContext.current
    // Branches are tried top to bottom, so monochrome beats dynamicColor and both beat themeMode.
    // AMOLED with dynamicColor on API 33 gets the dark wallpaper scheme passed through
    // toAmoledScheme. The same call on API 30 skips that branch and gets BaseSchemes.a(). AMOLED
    // with monochrome gets dynamicSchemeFromSeed(dark = true) with no AMOLED surfaces.
    val colorScheme = when {
        // User wants custom seed?
        monochrome -> {
            val seedValue = accentPalette.seedColorValue()
            dynamicSchemeFromSeed(seedValue, isDark)
        }

        // User wants dynamic AND it's supported?
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The SDK check above guards these Context-based calls: DynamicColors.a is used for
            // dark and DynamicColors.d for light.
            val wallpaperScheme = if (isDark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)

            // AMOLED: keep the wallpaper colors but darken the backgrounds and surfaces.
            if (themeMode == ThemeMode.AMOLED) {
                wallpaperScheme.toAmoledScheme()
            } else {
                wallpaperScheme
            }
        }
        // accentPalette has no effect here or in the wallpaper branch. It matters only with monochrome
        // or in the two branches below, where seedColorScheme edits the base chosen by isDark.
        themeMode == ThemeMode.AMOLED -> darkColorScheme().toAmoledScheme()
        isDark -> accentPalette.seedColorScheme(darkColorScheme(), true)
        else -> accentPalette.seedColorScheme(lightColorScheme(), false)
    }

    // Check Accessibility Global Animator Scale
    val isSystemAnimatorDisabled = isAnimationDisabled(context)

    // 3. Select by motion settings
    val motionScheme = when {
        // A zero animator scale overrides motionMode. Scale 0 with EXPRESSIVE gives
        // ReducedMotionScheme, while scale 0.5 with STANDARD gives MotionScheme.standard().
        isSystemAnimatorDisabled || motionMode == MotionMode.REDUCED -> {
            ReducedMotionScheme
        }

        motionMode == MotionMode.STANDARD -> {
            MotionScheme.standard()
        }

        else -> {
            // springEnergy is read only in this branch, so it has no effect under REDUCED, under
            // STANDARD, or when the animator is disabled.
            SpringEnergyMotionScheme(springEnergy)
        }
    }

    // The density is provided outside ProvideThemeContent so that ThemeBody and content can read
    // LocalDisplayDensity.
    CompositionLocalProvider(
        LocalDisplayDensity provides density
    ) {
        ProvideThemeContent(
            colorScheme = colorScheme,
            motionScheme = motionScheme,
            content = content
        )
    }
}

// Tints the primary colors of the base scheme with the accent color; INDIGO keeps the base scheme.
fun AccentPalette.seedColorScheme(base: ColorScheme, dark: Boolean): ColorScheme {
    // INDIGO leaves through the return inside the when, so seedVal is only ever set for the other
    // entries. Their literals repeat those in seedColorValue, so changing an accent means editing
    // both tables.
    val seedVal = when (this) {
        AccentPalette.INDIGO -> return base
        AccentPalette.BLUE -> Color(0xFF2F6BE0)
        AccentPalette.TEAL -> Color(0xFF1F8A8A)
        AccentPalette.CYAN -> Color(0xFF0E8FB0)
        AccentPalette.GREEN -> Color(0xFF3D9A50)
        AccentPalette.LIME -> Color(0xFF6E9A1F)
        AccentPalette.AMBER -> Color(0xFFC08A16)
        AccentPalette.ORANGE -> Color(0xFFD9822B)
        AccentPalette.RED -> Color(0xFFC5423B)
        AccentPalette.ROSE -> Color(0xFFC33B5E)
        AccentPalette.PINK -> Color(0xFFB33B72)
        AccentPalette.PURPLE -> Color(0xFF8A46C4)
        AccentPalette.VIOLET -> Color(0xFF6A4BC9)
        AccentPalette.BROWN -> Color(0xFF8A5A44)
    }

    // Dark: only the four primary roles are replaced, each computed by ColorMath.h from seedVal, a
    // companion colour and a weight. Every other role keeps base's value.
    if (dark) {
        return base.copy(
            primary = lerp(seedVal, Color.White, 0.4f),
            onPrimary = lerp(seedVal, Color.Black, 0.65f),
            primaryContainer = lerp(seedVal, Color.Black, 0.45f),
            onPrimaryContainer = lerp(seedVal, Color.White, 0.75f)
        )
    }
    // Light: seedVal itself becomes primary and Color.White becomes onPrimary; only
    // the two container roles are derived.
    return base.copy(
        primary = seedVal,
        onPrimary = Color.White,
        primaryContainer = lerp(seedVal, Color.White, 0.78f),
        onPrimaryContainer = lerp(seedVal, Color.Black, 0.6f)
    )
}

// Create a scheme from a single seed color (Dynamic Scheme)
fun dynamicSchemeFromSeed(seed: Color, dark: Boolean): ColorScheme {
    // Every listed role comes from the single seed through ColorMath.h, paired with
    // Color.White or .a() and a weight. In the dark branch the surface-container
    // weights against a() run 0.93 (Lowest), 0.87, 0.83, 0.77, 0.71 (Highest). Keep that order
    // when tuning.
    return if (dark) {
        darkColorScheme(
            primary = lerp(seed, Color.White, 0.4f),
            onPrimary = lerp(seed, Color.Black, 0.7f),
            primaryContainer = lerp(seed, Color.Black, 0.55f),
            onPrimaryContainer = lerp(seed, Color.White, 0.8f),

            secondary = lerp(seed, Color.White, 0.28f),
            onSecondary = lerp(seed, Color.Black, 0.7f),
            secondaryContainer = lerp(seed, Color.Black, 0.6f),
            onSecondaryContainer = lerp(seed, Color.White, 0.8f),

            tertiary = lerp(seed, Color.White, 0.34f),
            onTertiary = lerp(seed, Color.Black, 0.7f),

            background = lerp(seed, Color.Black, 0.9f),
            onBackground = lerp(seed, Color.White, 0.85f),
            surface = lerp(seed, Color.Black, 0.9f),
            onSurface = lerp(seed, Color.White, 0.85f),

            surfaceVariant = lerp(seed, Color.Black, 0.72f),
            onSurfaceVariant = lerp(seed, Color.White, 0.62f),

            inverseSurface = lerp(seed, Color.White, 0.85f),
            inverseOnSurface = lerp(seed, Color.Black, 0.85f),

            outline = lerp(seed, Color.White, 0.4f),
            outlineVariant = lerp(seed, Color.Black, 0.58f),

            surfaceContainer = lerp(seed, Color.Black, 0.83f),
            surfaceContainerHigh = lerp(seed, Color.Black, 0.77f),
            surfaceContainerHighest = lerp(seed, Color.Black, 0.71f),
            surfaceContainerLow = lerp(seed, Color.Black, 0.87f),
            surfaceContainerLowest = lerp(seed, Color.Black, 0.93f)
        )
    } else {
        // Light: seed is used directly for primary and tertiary, and f() directly for onPrimary,
        // onSecondary, onTertiary and surfaceContainerLowest. The other container weights against
        // f() run 0.9 (Low), 0.86, 0.82, 0.78 (Highest).
        lightColorScheme(
            primary = seed,
            onPrimary = Color.White,
            primaryContainer = lerp(seed, Color.White, 0.74f),
            onPrimaryContainer = lerp(seed, Color.Black, 0.55f),

            secondary = lerp(seed, Color.Black, 0.12f),
            onSecondary = Color.White,
            secondaryContainer = lerp(seed, Color.White, 0.8f),
            onSecondaryContainer = lerp(seed, Color.Black, 0.55f),

            tertiary = seed,
            onTertiary = Color.White,

            background = lerp(seed, Color.White, 0.93f),
            onBackground = lerp(seed, Color.Black, 0.78f),
            surface = lerp(seed, Color.White, 0.93f),
            onSurface = lerp(seed, Color.Black, 0.78f),

            surfaceVariant = lerp(seed, Color.White, 0.82f),
            onSurfaceVariant = lerp(seed, Color.Black, 0.52f),

            inverseSurface = lerp(seed, Color.Black, 0.8f),
            inverseOnSurface = lerp(seed, Color.White, 0.9f),

            outline = lerp(seed, Color.Black, 0.42f),
            outlineVariant = lerp(seed, Color.White, 0.62f),

            surfaceContainer = lerp(seed, Color.White, 0.86f),
            surfaceContainerHigh = lerp(seed, Color.White, 0.82f),
            surfaceContainerHighest = lerp(seed, Color.White, 0.78f),
            surfaceContainerLow = lerp(seed, Color.White, 0.9f),
            surfaceContainerLowest = Color.White
        )
    }
}

/**
 * FyloTheme's monochrome branch feeds this value into dynamicSchemeFromSeed. Unlike
 * seedColorScheme, it gives INDIGO its own literal.
 */
fun AccentPalette.seedColorValue(): Color {
    return when (this) {
        AccentPalette.INDIGO -> Color(0xFF5A5FD6)
        AccentPalette.BLUE -> Color(0xFF2F6BE0)
        AccentPalette.TEAL -> Color(0xFF1F8A8A)
        AccentPalette.CYAN -> Color(0xFF0E8FB0)
        AccentPalette.GREEN -> Color(0xFF3D9A50)
        AccentPalette.LIME -> Color(0xFF6E9A1F)
        AccentPalette.AMBER -> Color(0xFFC08A16)
        AccentPalette.ORANGE -> Color(0xFFD9822B)
        AccentPalette.RED -> Color(0xFFC5423B)
        AccentPalette.ROSE -> Color(0xFFC33B5E)
        AccentPalette.PINK -> Color(0xFFB33B72)
        AccentPalette.PURPLE -> Color(0xFF8A46C4)
        AccentPalette.VIOLET -> Color(0xFF6A4BC9)
        AccentPalette.BROWN -> Color(0xFF8A5A44)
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
    val voidBlack = Color.Black

    return this.copy(
        // Background and surface go to pure black, containers to near-black tones
        background = voidBlack,
        surface = voidBlack,

        surfaceContainer = Color(0xFF0F0F12),
        surfaceContainerHigh = Color(0xFF17171B),
        surfaceContainerHighest = Color(0xFF202024),

        surfaceContainerLow = Color(0xFF0A0A0A),
        surfaceContainerLowest = voidBlack
    )
}
