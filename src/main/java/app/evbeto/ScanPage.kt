/*
 * Bundles a bitmap with its crop rectangle and optional ruledRows array.
 */
package app.evbeto

import android.graphics.Bitmap
import android.graphics.RectF

data class ScanPage(val bitmap: Bitmap, val crop: RectF, val ruledRows: FloatArray?)
