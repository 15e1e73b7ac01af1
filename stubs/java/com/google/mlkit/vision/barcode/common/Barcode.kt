// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning is not served on Maven Central):
// the getters and constants the app reads, filled from a ZXing Result and ZXing's own parsers of its
// contents (ResultParser: URL, e-mail, phone, Wi-Fi, geo, contact, calendar, SMS, product, text).
package com.google.mlkit.vision.barcode.common

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.AddressBookParsedResult
import com.google.zxing.client.result.CalendarParsedResult
import com.google.zxing.client.result.EmailAddressParsedResult
import com.google.zxing.client.result.GeoParsedResult
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.SMSParsedResult
import com.google.zxing.client.result.TelParsedResult
import com.google.zxing.client.result.WifiParsedResult

class Barcode(result: Result) {
    private val parsed = ResultParser.parseResult(result)

    val rawValue: String? = result.text
    val displayValue: String? = parsed.displayResult
    val format: Int = formatOf(result.barcodeFormat)
    val valueType: Int = when (parsed.type) {
        ParsedResultType.ADDRESSBOOK -> TYPE_CONTACT_INFO
        ParsedResultType.EMAIL_ADDRESS -> TYPE_EMAIL
        // ISBN codes are reported as TYPE_PRODUCT here, whereas ML Kit reports them as TYPE_ISBN.
        // This stub never produces TYPE_DRIVER_LICENSE, which ML Kit does give for driver's
        // licences.
        ParsedResultType.PRODUCT, ParsedResultType.ISBN -> TYPE_PRODUCT
        ParsedResultType.URI -> TYPE_URL
        ParsedResultType.TEXT -> TYPE_TEXT
        ParsedResultType.GEO -> TYPE_GEO
        ParsedResultType.TEL -> TYPE_PHONE
        ParsedResultType.SMS -> TYPE_SMS
        ParsedResultType.CALENDAR -> TYPE_CALENDAR_EVENT
        ParsedResultType.WIFI -> TYPE_WIFI
        else -> TYPE_UNKNOWN
    }
    val email: Email? = (parsed as? EmailAddressParsedResult)?.let { Email(it.tos?.firstOrNull()) }
    val phone: Phone? = (parsed as? TelParsedResult)?.let { Phone(it.number) }
    /**
     * Only the SSID is filled in. ML Kit's WiFi also carries the password and the encryption type.
     */
    val wifi: WiFi? = (parsed as? WifiParsedResult)?.let { WiFi(it.ssid) }
    val geoPoint: GeoPoint? = (parsed as? GeoParsedResult)?.let { GeoPoint(it.latitude, it.longitude) }
    val contactInfo: ContactInfo? = (parsed as? AddressBookParsedResult)?.let { ContactInfo(PersonName(it.names?.firstOrNull())) }
    val sms: Sms? = (parsed as? SMSParsedResult)?.let { Sms(it.body, it.numbers?.firstOrNull()) }
    val calendarEvent: CalendarEvent? = (parsed as? CalendarParsedResult)?.let { CalendarEvent(it.description, it.summary) }

    class Email(val address: String?)
    class Phone(val number: String?)
    class WiFi(val ssid: String?)
    class GeoPoint(val lat: Double, val lng: Double)
    class PersonName(val formattedName: String?)
    class ContactInfo(val name: PersonName?)
    class Sms(val message: String?, val phoneNumber: String?)
    class CalendarEvent(val description: String?, val summary: String?)

    companion object {
        const val FORMAT_UNKNOWN = -1
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 4
        const val FORMAT_CODABAR = 8
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_ITF = 128
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
        const val FORMAT_PDF417 = 2048
        const val FORMAT_AZTEC = 4096

        const val TYPE_UNKNOWN = 0
        const val TYPE_CONTACT_INFO = 1
        const val TYPE_EMAIL = 2
        const val TYPE_ISBN = 3
        const val TYPE_PHONE = 4
        const val TYPE_PRODUCT = 5
        const val TYPE_SMS = 6
        const val TYPE_TEXT = 7
        const val TYPE_URL = 8
        const val TYPE_WIFI = 9
        const val TYPE_GEO = 10
        const val TYPE_CALENDAR_EVENT = 11
        const val TYPE_DRIVER_LICENSE = 12

        private fun formatOf(format: BarcodeFormat): Int = when (format) {
            BarcodeFormat.AZTEC -> FORMAT_AZTEC
            BarcodeFormat.CODABAR -> FORMAT_CODABAR
            BarcodeFormat.CODE_39 -> FORMAT_CODE_39
            BarcodeFormat.CODE_93 -> FORMAT_CODE_93
            BarcodeFormat.CODE_128 -> FORMAT_CODE_128
            BarcodeFormat.DATA_MATRIX -> FORMAT_DATA_MATRIX
            BarcodeFormat.EAN_8 -> FORMAT_EAN_8
            BarcodeFormat.EAN_13 -> FORMAT_EAN_13
            BarcodeFormat.ITF -> FORMAT_ITF
            BarcodeFormat.PDF_417 -> FORMAT_PDF417
            BarcodeFormat.QR_CODE -> FORMAT_QR_CODE
            BarcodeFormat.UPC_A -> FORMAT_UPC_A
            BarcodeFormat.UPC_E -> FORMAT_UPC_E
            else -> FORMAT_UNKNOWN
        }
    }
}
