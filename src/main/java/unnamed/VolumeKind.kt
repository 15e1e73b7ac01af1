package unnamed

/** What kind of storage a [VolumeInfo] is. */
enum class VolumeKind {
    INTERNAL,
    SD_CARD,
    USB_OTG,
    DOCUMENT_PROVIDER,
    APP_PRIVATE,
}
