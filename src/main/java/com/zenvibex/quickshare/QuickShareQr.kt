/*
 * Turns a URL or text into a QR module grid using ZXing.
 */
package com.zenvibex.quickshare

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** 把快传/分享地址编码为二维码模块矩阵（true = 深色），留 1 格静区。 */
object QuickShareQr {
    fun encode(text: String): List<BooleanArray> {
        val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        // Requesting a width and height of 0 makes ZXing return its smallest matrix, with the
        // 1-module margin included. Encoding errors are not caught here.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        // The result is row-major. List index y is the row, and array index x is the column within
        // that row.
        return List(matrix.height) { y -> BooleanArray(matrix.width) { x -> matrix[x, y] } }
    }
}
