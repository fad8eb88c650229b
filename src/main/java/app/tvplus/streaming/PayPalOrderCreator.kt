/*
 * Sends the selected plan length and the device id to the payment backend, decodes the order reply
 * and publishes the results through the Compose states passed in. On success the approval URL is
 * stored and encoded into a 300×300 QR bitmap with a small round badge drawn over its centre. If
 * the URL is missing or any exception is thrown, an error message is stored instead. The creating
 * flag is cleared at the end on every path.
 */
package app.tvplus.streaming

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json

// Creates a PayPal order and renders its approval URL as a QR code
class PayPalOrderCreator(
    private val durationMonths: Map<String, Int>,
    private val httpClient: HttpClient,
    private val context: Context,
    private val selectedDurationState: MutableState<String>,
    private val deviceId: String,
    private val paypalApprovalUrlState: MutableState<String>,
    private val paypalQrBitmapState: MutableState<ImageBitmap>,
    private val orderErrorState: MutableState<String>,
    private val isCreatingOrderState: MutableState<Boolean>
) {

    /**
     * Sets either the approval URL plus QR bitmap or the error state, never both. Values already
     * held in the other states are left as they are.
     */
    suspend fun createOrder() {
        try {
            // A duration key with no entry in the map falls back to 1 month.
            val months = durationMonths[selectedDurationState.value] ?: 1
            val response = httpClient.post("https://backend.example/api/v2.0.0/payments/create_paypal_order.php") {
                headers {
                    append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                }
                // The body is built by hand as a JSON string, so device "abc" with 3 months gives
                // {"device_id":"abc","months":3}.
                setBody("{\"device_id\":\"$deviceId\",\"months\":$months}")
            }
            // Extra fields in the reply are skipped rather than failing the decoding.
            val json = Json { ignoreUnknownKeys = true }
            val orderResponse = json.decodeFromString(PaypalOrderResponse.serializer(), response.body<String>())

            if (orderResponse.approvalUrl != null) {
                paypalApprovalUrlState.value = orderResponse.approvalUrl

                // Level H error correction lets the code still scan while the centre badge covers
                // part of it.
                val matrix = QRCodeWriter().encode(
                    orderResponse.approvalUrl,
                    BarcodeFormat.QR_CODE,
                    300,
                    300,
                    mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H)
                )
                val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
                for (x in 0 until 300) {
                    for (y in 0 until 300) {
                        // Each set module becomes a black pixel and every other pixel white,
                        // filling the whole bitmap.
                        bitmap.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                    }
                }
                // Draw a round "P" badge in the middle of the code
                val canvas = android.graphics.Canvas(bitmap)
                val px = bitmap.width.toFloat()
                // For the 300 px bitmap this gives a blue circle of radius 30 px, a white backing
                // circle of 36 px and a text size of 39 px.
                val logoSize = px * 0.1f
                val cx = px / 2f
                val cy = px / 2f
                val bgPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.WHITE
                    style = android.graphics.Paint.Style.FILL
                }
                canvas.drawCircle(cx, cy, logoSize + 6f, bgPaint)
                val circlePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.parseColor("#003087")
                    style = android.graphics.Paint.Style.FILL
                }
                canvas.drawCircle(cx, cy, logoSize, circlePaint)
                val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.WHITE
                    textSize = logoSize * 1.3f
                    typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT_BOLD, android.graphics.Typeface.BOLD)
                    textAlign = android.graphics.Paint.Align.CENTER
                }
                // Shifts the baseline by half of ascent plus descent, so the middle of the letter
                // sits on cy rather than its baseline.
                val yPos = cy - (textPaint.descent() + textPaint.ascent()) / 2f
                canvas.drawText("P", cx, yPos, textPaint)
                paypalQrBitmapState.value = bitmap.asImageBitmap()
            } else {
                // An error text from the server takes precedence over the generic localized
                // message.
                orderErrorState.value = orderResponse.error ?: context.getString(R.string.buy_plan_paypal_order_error)
            }
        } catch (e: Exception) {
            // Network, decoding and QR errors all end here with the generic message.
            orderErrorState.value = context.getString(R.string.buy_plan_paypal_order_error)
        }
        // This runs after both branches and after the catch, so the loading flag is cleared
        // however the order ends.
        isCreatingOrderState.value = false
    }
}
