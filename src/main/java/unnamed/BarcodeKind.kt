package unnamed

/** What a scanned code holds, from the scanner's value type. */
enum class BarcodeKind { URL, EMAIL, PHONE, WIFI, GEO, CONTACT, CALENDAR, SMS, PRODUCT, TEXT, OTHER }
