/*
 * Maps the role names the screens use to icons from the rounded Material set. Each member is a
 * getter that reads its icon from Icons on every access, so the object stores no fields. Several
 * roles share one icon, and many role names differ from the icon behind them. There are two naming
 * styles: capitalised names for content icons and lower-case names for actions and states.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Analytics
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.ClearAll
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SdCard
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The icons the screens name by role, drawn from the rounded Material set.
 */
object AppIcons {
    val Analytics: ImageVector get() = Icons.Rounded.Analytics
    val ClearAll: ImageVector get() = Icons.Rounded.ClearAll
    /**
     * The role names here do not match the icon names: Database shows TableChart, InternalStorage
     * shows PhoneAndroid, and Shapes shows Category.
     */
    val Database: ImageVector get() = Icons.Rounded.TableChart
    val Dns: ImageVector get() = Icons.Rounded.Dns
    val Folder: ImageVector get() = Icons.Rounded.Folder
    val InternalStorage: ImageVector get() = Icons.Rounded.PhoneAndroid
    val Refresh: ImageVector get() = Icons.Rounded.Refresh
    val SdCard: ImageVector get() = Icons.Rounded.SdCard
    val Search: ImageVector get() = Icons.Rounded.Search
    /**
     * This is the same icon as settings below; both names are kept for the screens.
     */
    val Settings: ImageVector get() = Icons.Rounded.Settings
    val Shapes: ImageVector get() = Icons.Rounded.Category
    val Speed: ImageVector get() = Icons.Rounded.Speed
    val Storage: ImageVector get() = Icons.Rounded.Storage
    val Tune: ImageVector get() = Icons.Rounded.Tune
    val Usb: ImageVector get() = Icons.Rounded.Usb

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so "back" always points toward the
     * leading edge.
     */
    val back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val copy: ImageVector get() = Icons.Rounded.ContentCopy
    /**
     * An empty list or folder is shown with the open-folder icon; network shows Lan.
     */
    val emptyState: ImageVector get() = Icons.Rounded.FolderOpen
    val network: ImageVector get() = Icons.Rounded.Lan
    val privacy: ImageVector get() = Icons.Rounded.PrivacyTip
    /**
     * On the JVM, both Settings and settings would get the getter name getSettings and the build
     * would fail with a clash, so this getter is renamed.
     */
    @get:JvmName("getSettingsIcon")
    val settings: ImageVector get() = Icons.Rounded.Settings
    val share: ImageVector get() = Icons.Rounded.Share
    val start: ImageVector get() = Icons.Rounded.PlayArrow
    val stop: ImageVector get() = Icons.Rounded.Stop
}
