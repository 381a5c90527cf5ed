/*
 * Shows a full-screen dialog that decodes the picture at the given Uri and lets the user frame it
 * under a circular mask by pinching, dragging or moving a slider, then hands the result to
 * onConfirm as an AvatarCrop. Three pieces of state (zoom, offset and the measured square size
 * boxSize) are shared by the gesture handler, the slider, the image layout and both confirm
 * buttons. The image is drawn at coverScale × zoom and shifted by offset. Every offset update goes
 * through clampOffset, whose limit comes from maxPan, so the photo keeps covering the square.
 * toCrop turns the offset into 0..1 fractions of the allowed pan range. Until the square has been
 * measured, maxPan is zero, so the offset stays centred and the crop reports 0.5/0.5.
 */
package com.dranozo.messenger.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dranozo.messenger.api.AvatarCrop
import kotlin.math.max
import kotlin.math.min

/** Полноэкранный кроп-дрэг аватара: картинка под круглой маской, pinch-zoom + pan. */
@Composable
fun AvatarCropDialog(
    uri: Uri,
    onDismiss: () -> Unit,
    onConfirm: (AvatarCrop) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Decoded once per Uri. It yields null if the stream cannot be opened, decoding returns null,
    // or anything throws. In that case onDismiss is called and nothing is composed.
    val bitmap = remember(uri) {
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    } ?: run { onDismiss(); return }

    // Starts slightly above 1 so both axes have slack. For example, a 1000×1000 photo in an 800 px
    // square has cover 0.8, total 0.92, size 920 px, so ±60 px of pan is allowed.
    var zoom by remember { mutableFloatStateOf(1.15f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    val image = remember(bitmap) { bitmap.asImageBitmap() }

    // Without the platform default width and with decorFitsSystemWindows off, the dialog spans the
    // whole screen including behind the system bars, which is why the column below adds status and
    // navigation bar padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color(0xFF0A0E14))) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                // Хедер: Отмена · Готово.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    TextButton(onClick = onDismiss, content = AvatarCropCancelLabel)
                    Spacer(Modifier.weight(1f))
                    Text(
                        "Фото профиля",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.weight(1f))
                    // Uses the same state snapshot as the bottom button, so both confirm paths
                    // report identical crops.
                    TextButton(
                        onClick = { onConfirm(toCrop(zoom, bitmap, boxSize, offset)) },
                        content = AvatarCropDoneLabel,
                    )
                }

                Text(
                    "Перетащите и масштабируйте, чтобы лицо попало в круг",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)
                        .align(Alignment.CenterHorizontally),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 13.sp,
                )

                // Область кадрирования — квадрат с круглой маской.
                BoxWithConstraints(
                    Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Forces a square, so width and height of boxSize are equal and the helpers
                    // below read only the width.
                    val side = minOf(maxWidth, maxHeight)
                    Box(
                        Modifier
                            .size(side)
                            .onSizeChanged { boxSize = it }
                            // Keyed on the photo alone: zoom and offset are read as state, and a
                            // key that changes with them would restart the detector mid-gesture.
                            .pointerInput(bitmap) {
                                // Zoom is updated first and the offset is then clamped against the
                                // new zoom; reversing the order would check the pan against the
                                // old, larger limit after a zoom-out.
                                detectTransformGestures { _, pan, zm, _ ->
                                    zoom = (zoom * zm).coerceIn(1f, 3f)
                                    offset = clampOffset(bitmap, boxSize, offset + pan, zoom)
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Recomputed on every recomposition. Before the first measurement boxSize
                        // is zero, coverScale treats the box as 1 px, and the image is drawn tiny
                        // until onSizeChanged fires.
                        val cover = coverScale(bitmap, boxSize)
                        val totalScale = cover * zoom
                        // Both sides use the same scale, so FillBounds keeps the photo's aspect
                        // ratio. requiredSize lets the image exceed the square's bounds while the
                        // parent Box still centres it.
                        val wDp = with(density) { (bitmap.width * totalScale).toDp() }
                        val hDp = with(density) { (bitmap.height * totalScale).toDp() }
                        Image(
                            bitmap = image,
                            contentDescription = null,
                            contentScale = ContentScale.FillBounds,
                            modifier = Modifier
                                .requiredSize(wDp, hDp)
                                .graphicsLayer {
                                    // Translation is applied in the graphics layer, so dragging
                                    // moves the picture without re-measuring the layout.
                                    translationX = offset.x
                                    translationY = offset.y
                                },
                        )
                        // Вне круга — затемнение, поверх — белое кольцо.
                        Canvas(Modifier.fillMaxSize()) {
                            // The mask circle touches the shorter canvas side.
                            val radius = min(size.width, size.height) / 2f
                            val center = Offset(size.width / 2f, size.height / 2f)
                            val mask = Path().apply { addOval(Rect(center, radius)) }
                            // Difference clipping paints the dim layer everywhere except inside
                            // the circle.
                            clipPath(mask, clipOp = ClipOp.Difference) {
                                drawRect(Color(0xCC070B10))
                            }
                            // Pulled in by 1.5 px so the 2.5 px stroke, which extends 1.25 px
                            // outward, is not cut off at the canvas edge.
                            drawCircle(
                                color = Color.White.copy(alpha = 0.88f),
                                radius = radius - 1.5f,
                                center = center,
                                style = Stroke(width = 2.5f),
                            )
                        }
                    }
                }

                // Масштаб-слайдер + кнопка «Готово».
                Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 10.dp)) {
                    // Shown with one decimal, formatted using the default locale.
                    Text(
                        "Масштаб  ${"%.1f".format(zoom)}×",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                    )
                    // Zooming out shrinks the allowed pan, so the current offset is re-clamped
                    // here. Without that, an edge of the photo could slide into the circle. The
                    // range matches the gesture clamp of 1..3.
                    Slider(
                        value = zoom,
                        onValueChange = {
                            zoom = it
                            offset = clampOffset(bitmap, boxSize, offset, it)
                        },
                        valueRange = 1f..3f,
                        colors = SliderDefaults.colors(
                            thumbColor = Color(0xFF3BB4D4),
                            activeTrackColor = Color(0xFF3BB4D4),
                            inactiveTrackColor = Color(0xFF2A3646),
                        ),
                    )
                    Spacer(Modifier.height(6.dp))
                    Button(
                        onClick = { onConfirm(toCrop(zoom, bitmap, boxSize, offset)) },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF3BB4D4),
                            contentColor = Color(0xFF06131A),
                        ),
                    ) { Text("Готово", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

// Базовый масштаб «cover»: фото заполняет квадрат, минимум обрезки.
private fun coverScale(bitmap: Bitmap, boxSize: IntSize): Float {
    // The floor of 1 keeps the scale positive before the square is measured.
    val box = max(boxSize.width.toFloat(), 1f)
    // Takes the larger ratio so the shorter photo side exactly fills the box. For example,
    // 2000×1000 in 800 px gives max(0.4, 0.8) = 0.8, producing a 1600×800 image.
    return max(box / bitmap.width, box / bitmap.height)
}

// Максимальный сдвиг центра (в px), чтобы круг всегда был заполнен фото.
private fun maxPan(bitmap: Bitmap, boxSize: IntSize, zoom: Float): Offset {
    // Before layout no pan is allowed, so clampOffset pins the image to the centre.
    if (boxSize.width == 0) return Offset.Zero
    val box = boxSize.width.toFloat()
    val total = coverScale(bitmap, boxSize) * zoom
    // Half of the overhang on each axis. Continuing the 2000×1000 example at zoom 1.5: total 1.2,
    // image 2400×1200, limits ±800 px horizontally and ±200 px vertically. At zoom 1 the fitted
    // axis gives 0.
    return Offset(
        maxOf(0f, (bitmap.width * total - box) / 2f),
        maxOf(0f, (bitmap.height * total - box) / 2f),
    )
}

private fun clampOffset(bitmap: Bitmap, boxSize: IntSize, offset: Offset, zoom: Float): Offset {
    val m = maxPan(bitmap, boxSize, zoom)
    // The limits are never negative, so each coerceIn range is valid; an axis with no overhang is
    // forced to 0.
    return Offset(offset.x.coerceIn(-m.x, m.x), offset.y.coerceIn(-m.y, m.y))
}

// Итог кадрирования: центр/зум в долях исходного фото.
private fun toCrop(zoom: Float, bitmap: Bitmap, boxSize: IntSize, offset: Offset): AvatarCrop {
    val m = maxPan(bitmap, boxSize, zoom)
    // Maps the offset linearly from +m to −m onto 0 to 1, with 0.5 meaning centred. For example,
    // offset.x = +800 with m.x = 800 gives 0, which is the image pushed right to show its left
    // edge. When an axis has no overhang, the division is skipped and 0.5 is used.
    val fx = if (m.x <= 0f) 0.5f else (0.5f - offset.x / (m.x * 2f)).coerceIn(0f, 1f)
    // For example, offset.y = 100 with m.y = 200 gives 0.5 − 100/400 = 0.25.
    val fy = if (m.y <= 0f) 0.5f else (0.5f - offset.y / (m.y * 2f)).coerceIn(0f, 1f)
    // The clamp repeats the range enforced by both the gesture handler and the slider.
    return AvatarCrop(x = fx, y = fy, zoom = zoom.coerceIn(1f, 3f))
}

/**
 * Passed as the TextButton content lambdas in the header.
 */
internal val AvatarCropCancelLabel: @Composable RowScope.() -> Unit =
    { Text("Отмена", color = Color.White.copy(alpha = 0.85f)) }

internal val AvatarCropDoneLabel: @Composable RowScope.() -> Unit =
    { Text("Готово", color = Color(0xFF3BB4D4), fontWeight = FontWeight.Bold) }

/**
 * No color is given, so the text takes the surrounding content color.
 */
internal val AvatarCropSetPhotoLabel: @Composable RowScope.() -> Unit =
    { Text("Установить фото", fontWeight = FontWeight.Bold) }
