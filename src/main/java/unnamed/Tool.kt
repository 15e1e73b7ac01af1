package unnamed

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AutoMode
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Compare
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.EnhancedEncryption
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.SdCard
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Transform
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The tiles of the Tools screen, in grid order within each section (Tool.section, in ToolsScreen,
 * gives the section). The home tools card and its picker store a tool by its name.
 */
enum class Tool(
    @StringRes val titleRes: Int,
    @StringRes val descriptionRes: Int,
    val icon: ImageVector,
    val proOnly: Boolean,
) {
    MEMORY_CLEANER(R.string.tool_memory_cleaner_title, R.string.tool_memory_cleaner_description, Icons.Filled.Memory, proOnly = false),
    ANALYZER(R.string.tool_analyzer_title, R.string.tool_analyzer_description, Icons.Filled.PieChart, proOnly = false),
    DUPLICATES(R.string.tool_duplicates_title, R.string.tool_duplicates_description, Icons.Filled.ContentCopy, proOnly = false),
    JUNK_FINDER(R.string.tool_junk_finder_title, R.string.tool_junk_finder_description, Icons.Filled.CleaningServices, proOnly = false),
    RECYCLE_BIN(R.string.tool_recycle_bin_title, R.string.tool_recycle_bin_description, Icons.Filled.Delete, proOnly = false),
    USB_STORAGE(R.string.tool_usb_storage_title, R.string.tool_usb_storage_description, Icons.Filled.Usb, proOnly = false),
    CARD_CHECK(R.string.tool_card_check_title, R.string.tool_card_check_description, Icons.Filled.SdCard, proOnly = false),
    TAGS(R.string.tool_tags_title, R.string.tool_tags_description, Icons.AutoMirrored.Filled.Label, proOnly = false),
    AUTOMATION(R.string.tool_automation_title, R.string.tool_automation_description, Icons.Filled.AutoMode, proOnly = false),
    TEXT_EDITOR(R.string.tool_text_editor_title, R.string.tool_text_editor_description, Icons.Filled.EditNote, proOnly = false),
    FILE_COMPARE(R.string.tool_file_compare_title, R.string.tool_file_compare_description, Icons.Filled.Compare, proOnly = false),
    FOLDER_SYNC(R.string.tool_folder_sync_title, R.string.tool_folder_sync_description, Icons.Filled.Sync, proOnly = false),
    PDF_TOOLS(R.string.tool_pdf_tools_title, R.string.tool_pdf_tools_description, Icons.Filled.PictureAsPdf, proOnly = false),
    PDF_COMPRESSOR(R.string.tool_pdf_compressor_title, R.string.tool_pdf_compressor_description, Icons.Filled.Compress, proOnly = false),
    PDF_TO_EPUB(R.string.tool_pdf_to_epub_title, R.string.tool_pdf_to_epub_description, Icons.AutoMirrored.Filled.MenuBook, proOnly = false),
    SQLITE_VIEWER(R.string.tool_sqlite_viewer_title, R.string.tool_sqlite_viewer_description, Icons.Filled.TableChart, proOnly = false),
    IMAGE_TOOLS(R.string.tool_image_tools_title, R.string.tool_image_tools_description, Icons.Filled.Image, proOnly = false),
    IMAGE_CONVERTER(R.string.tool_image_converter_title, R.string.tool_image_converter_description, Icons.Filled.Transform, proOnly = false),
    VIDEO_TOOLS(R.string.tool_video_tools_title, R.string.tool_video_tools_description, Icons.Filled.VideoLibrary, proOnly = false),
    AUDIO_TOOLS(R.string.tool_audio_tools_title, R.string.tool_audio_tools_description, Icons.Filled.LibraryMusic, proOnly = false),
    AUDIO_TO_TEXT(R.string.tool_audio_to_text_title, R.string.tool_audio_to_text_description, Icons.Filled.RecordVoiceOver, proOnly = true),
    VOICE_GENERATOR(R.string.tool_voice_generator_title, R.string.tool_voice_generator_description, Icons.AutoMirrored.Filled.VolumeUp, proOnly = false),
    VAULT(R.string.tool_vault_title, R.string.tool_vault_description, Icons.Filled.Lock, proOnly = false),
    ADVANCED_VAULT(R.string.tool_advanced_vault_title, R.string.tool_advanced_vault_description, Icons.Filled.EnhancedEncryption, proOnly = false),
    ENCRYPTOR(R.string.tool_encryptor_title, R.string.tool_encryptor_description, Icons.Filled.Key, proOnly = false),
    PHOTO_PRIVACY(R.string.tool_photo_privacy_title, R.string.tool_photo_privacy_description, Icons.Filled.PrivacyTip, proOnly = false),
    SHREDDER(R.string.tool_shredder_title, R.string.tool_shredder_description, Icons.Filled.DeleteForever, proOnly = false),
    CHECKSUM(R.string.tool_checksum_title, R.string.tool_checksum_description, Icons.Filled.Fingerprint, proOnly = false),
    NETWORK(R.string.tool_network_title, R.string.tool_network_description, Icons.Filled.Lan, proOnly = false),
    CLOUD_CONNECTIONS(R.string.tool_cloud_connections_title, R.string.tool_cloud_connections_description, Icons.Filled.Cloud, proOnly = false),
    MANAGE_ON_PC(R.string.tool_manage_on_pc_title, R.string.tool_manage_on_pc_description, Icons.Filled.Computer, proOnly = true),
    NEARBY(R.string.tool_nearby_title, R.string.tool_nearby_description, Icons.Filled.NearMe, proOnly = false),
    DLNA(R.string.tool_dlna_title, R.string.tool_dlna_description, Icons.Filled.Cast, proOnly = false),
    SHARE_TV(R.string.tool_share_tv_title, R.string.tool_share_tv_description, Icons.Filled.Tv, proOnly = false),
    SPEED_TEST(R.string.tool_speed_test_title, R.string.tool_speed_test_description, Icons.Filled.Speed, proOnly = false),
    APK_INSPECTOR(R.string.tool_apk_inspector_title, R.string.tool_apk_inspector_description, Icons.Filled.Android, proOnly = false),
    APK_EXTRACTOR(R.string.tool_apk_extractor_title, R.string.tool_apk_extractor_description, Icons.Filled.Archive, proOnly = false),
    QR_SCANNER(R.string.tool_qr_scanner_title, R.string.tool_qr_scanner_description, Icons.Filled.QrCodeScanner, proOnly = false),
    DEVICE_INFO(R.string.tool_device_info_title, R.string.tool_device_info_description, Icons.Filled.PhoneAndroid, proOnly = false);

    /** The home card and its picker read the title under this name. */
    @get:StringRes
    val labelRes: Int get() = titleRes

    val isPro: Boolean get() = proOnly

    /** The home card marks Pro tools with a small badge. */
    val hasBadge: Boolean get() = proOnly
}
