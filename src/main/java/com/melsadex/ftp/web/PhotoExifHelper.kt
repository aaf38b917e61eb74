/*
 * Builds a flat JSON list of labelled, grouped metadata rows for one image file. readRows first
 * gets pixel size from a bounds-only BitmapFactory decode and falls back to the EXIF width and
 * length tags. It then reads EXIF tags in a fixed order: image properties, camera and capture
 * settings, then advanced and description fields. Each raw value passes through a small formatter
 * (number parsing, date reshaping, code-to-text tables, flash bit decoding) and then addRow, which
 * drops null or blank results, so a missing or unrecognised tag adds no row. The object keeps no
 * mutable state, and row order follows call order.
 */
package com.melsadex.ftp.web

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** 读取图片 EXIF 中更多分组信息 */
object PhotoExifHelper {

    /**
     * Section keys passed as the group argument of every row; most calls also pass them as the
     * label.
     */
    private const val GROUP_ADVANCED = ""
    private const val GROUP_CAMERA = ""
    private const val GROUP_DESCRIPTION = ""
    private const val GROUP_IMAGE = ""

    /**
     * Failures while decoding bounds or opening the EXIF reader are caught and ignored. A file
     * with neither yields an empty array, and a file with no EXIF yields at most the three size
     * rows.
     */
    fun readRows(file: File): JSONArray {
        val rows = JSONArray()
        // inJustDecodeBounds makes decodeFile fill outWidth and outHeight without allocating
        // pixels; after a failed decode they stay negative, which the checks below treat as
        // unknown.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            BitmapFactory.decodeFile(file.absolutePath, bounds)
        } catch (_: Throwable) {}
        var width = bounds.outWidth
        var height = bounds.outHeight

        val exif = try {
            ExifInterface(file.absolutePath)
        } catch (_: Throwable) {
            null
        }

        if (exif != null) {
            // Used only when the bounds decode gave nothing; the default of 0 keeps the size
            // unknown when the tag is also absent.
            if (width <= 0) width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
            if (height <= 0) height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
        }
        // Size rows need both sides positive; a 4000 by 3000 image adds three rows built from
        // those two numbers.
        if (width > 0 && height > 0) {
            addRow(rows, GROUP_IMAGE, "${width}${height}", GROUP_IMAGE)
            addRow(rows, GROUP_IMAGE, "${width}", GROUP_IMAGE)
            addRow(rows, GROUP_IMAGE, "${height}", GROUP_IMAGE)
        }
        // Everything below needs the EXIF reader, so a file without one stops here with at most
        // the size rows.
        if (exif == null) return rows

        // A default of 0.0 combined with the positive filter turns a missing tag into no row; 72.0
        // becomes "72 dpi" through trimDouble.
        exif.getAttributeDouble(ExifInterface.TAG_X_RESOLUTION, 0.0).takeIf { it > 0 }?.let {
            addRow(rows, GROUP_IMAGE, "${trimDouble(it)} dpi", GROUP_IMAGE)
        }
        exif.getAttributeDouble(ExifInterface.TAG_Y_RESOLUTION, 0.0).takeIf { it > 0 }?.let {
            addRow(rows, GROUP_IMAGE, "${trimDouble(it)} dpi", GROUP_IMAGE)
        }
        // Integer tags use -1 as the missing default so the table's else branch returns null and
        // addRow skips the row, even for tables where 0 is a valid code.
        addRow(
            rows,
            GROUP_IMAGE,
            resolutionUnitText(exif.getAttributeInt(ExifInterface.TAG_RESOLUTION_UNIT, -1)),
            GROUP_IMAGE
        )
        // When SamplesPerPixel is known the text combines the total with both factors, e.g. 8 bits
        // and 3 samples give 24, 3 and 8; otherwise only the per-sample value is shown.
        val bitsPerSample = exif.getAttributeInt(ExifInterface.TAG_BITS_PER_SAMPLE, 0)
        if (bitsPerSample > 0) {
            val samples = exif.getAttributeInt(ExifInterface.TAG_SAMPLES_PER_PIXEL, 0)
            val bitDepth = if (samples > 0) {
                "${bitsPerSample * samples}${samples}" +
                    "${bitsPerSample}"
            } else {
                bitsPerSample.toString()
            }
            addRow(rows, GROUP_IMAGE, bitDepth, GROUP_IMAGE)
        }
        addRow(
            rows,
            GROUP_IMAGE,
            compressionText(exif.getAttributeInt(ExifInterface.TAG_COMPRESSION, -1)),
            GROUP_IMAGE
        )
        addRow(
            rows,
            GROUP_IMAGE,
            photometricText(exif.getAttributeInt(ExifInterface.TAG_PHOTOMETRIC_INTERPRETATION, -1)),
            GROUP_IMAGE
        )
        addRow(
            rows,
            GROUP_IMAGE,
            colorSpaceText(exif.getAttributeInt(ExifInterface.TAG_COLOR_SPACE, -1)),
            GROUP_IMAGE
        )
        // Read by raw tag name and converted by formatRational; a missing or unparseable value
        // gives null and no row.
        addRow(
            rows,
            "压缩的位/像素",
            formatRational(exif.getAttribute("CompressedBitsPerPixel"), " bits/px"),
            GROUP_IMAGE
        )
        addRow(rows, GROUP_IMAGE, exif.getAttribute("ImageUniqueID"), GROUP_IMAGE)
        addRow(
            rows,
            GROUP_IMAGE,
            orientationText(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)),
            GROUP_IMAGE
        )

        // Plain string tags go straight to addRow; a null from getAttribute is skipped there.
        addRow(rows, GROUP_CAMERA, exif.getAttribute(ExifInterface.TAG_MAKE), GROUP_CAMERA)
        addRow(rows, GROUP_CAMERA, exif.getAttribute(ExifInterface.TAG_MODEL), GROUP_CAMERA)
        addRow(rows, GROUP_CAMERA, exif.getAttribute("LensMake"), GROUP_CAMERA)
        addRow(rows, GROUP_CAMERA, exif.getAttribute("LensModel"), GROUP_CAMERA)
        addRow(rows, GROUP_CAMERA, exif.getAttribute("LensSpecification"), GROUP_CAMERA)
        addRow(rows, GROUP_CAMERA, exif.getAttribute("BodySerialNumber"), GROUP_CAMERA)
        addRow(rows, GROUP_CAMERA, exif.getAttribute("CameraOwnerName"), GROUP_CAMERA)

        // formatExifDate turns the colon-separated date part into hyphens, e.g. "YYYY:MM:DD
        // HH:MM:SS" becomes "YYYY-MM-DD HH:MM:SS".
        addRow(
            rows,
            GROUP_CAMERA,
            formatExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            formatExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)),
            GROUP_CAMERA
        )

        // 拍摄信息
        val iso = isoValue(exif)
        // isoValue tries several tag names, so this row appears once at most.
        if (iso != null) addRow(rows, "ISO", iso.toString(), GROUP_CAMERA)

        // trimDouble snaps values near an integer, so an f-number of 1.96 is shown as "2".
        exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0).takeIf { it > 0 }?.let {
            addRow(rows, GROUP_CAMERA, "${trimDouble(it)}", GROUP_CAMERA)
        }
        // The tag holds an APEX value, not an f-number; maxApertureText converts it.
        exif.getAttributeDouble(ExifInterface.TAG_MAX_APERTURE_VALUE, 0.0).takeIf { it > 0 }?.let {
            addRow(rows, GROUP_CAMERA, maxApertureText(it), GROUP_CAMERA)
        }
        // formatExposure writes short times as a fraction, e.g. 0.004 s becomes "1/250".
        exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0).takeIf { it > 0 }?.let {
            addRow(rows, GROUP_CAMERA, formatExposure(it), GROUP_CAMERA)
        }
        // Biases under 0.05 in size, including zero, add no row. Positive values get an explicit
        // "+" while negatives already carry their sign, so 1.0 becomes "+1" and -0.98 becomes
        // "-1".
        exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, 0.0).takeIf { abs(it) >= 0.05 }?.let {
            val sign = if (it > 0) "+" else ""
            addRow(rows, GROUP_CAMERA, "$sign${trimDouble(it)}", GROUP_CAMERA)
        }
        exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0).takeIf { it > 0 }?.let {
            addRow(rows, GROUP_CAMERA, "${trimDouble(it)}", GROUP_CAMERA)
        }
        // 35 mm equivalent focal length is an integer tag, so it is shown without trimDouble.
        exif.getAttributeInt(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0).takeIf { it > 0 }?.let {
            addRow(rows, GROUP_CAMERA, "${it}", GROUP_CAMERA)
        }
        // Distances of 1000 or more take the fixed-text branch instead of formatDistance;
        // non-positive or unparseable values add no row.
        rationalToDouble(exif.getAttribute("SubjectDistance"))?.takeIf { it > 0 }?.let {
            val text = if (it >= 1000) "" else formatDistance(it)
            addRow(rows, GROUP_CAMERA, text, GROUP_CAMERA)
        }
        addRow(
            rows,
            GROUP_CAMERA,
            meteringText(exif.getAttributeInt(ExifInterface.TAG_METERING_MODE, -1)),
            GROUP_CAMERA
        )
        // flashText returns null for the -1 default, so a missing Flash tag adds no row.
        addRow(
            rows,
            GROUP_CAMERA,
            flashText(exif.getAttributeInt(ExifInterface.TAG_FLASH, -1)),
            GROUP_CAMERA
        )
        // Only a positive parsed flash energy is shown.
        rationalToDouble(exif.getAttribute("FlashEnergy"))?.takeIf { it > 0 }?.let {
            addRow(rows, GROUP_CAMERA, "${trimDouble(it)}", GROUP_CAMERA)
        }
        addRow(
            rows,
            GROUP_CAMERA,
            exposureProgramText(exif.getAttributeInt(ExifInterface.TAG_EXPOSURE_PROGRAM, -1)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            exposureModeText(exif.getAttributeInt(ExifInterface.TAG_EXPOSURE_MODE, -1)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            whiteBalanceText(exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            lightSourceText(exif.getAttributeInt(ExifInterface.TAG_LIGHT_SOURCE, -1)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            contrastText(exif.getAttributeInt(ExifInterface.TAG_CONTRAST, -1)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            saturationText(exif.getAttributeInt(ExifInterface.TAG_SATURATION, -1)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            sharpnessText(exif.getAttributeInt(ExifInterface.TAG_SHARPNESS, -1)),
            GROUP_CAMERA
        )
        // Unlike most numeric rows there is no positive filter, so a negative brightness still
        // produces a row.
        addRow(
            rows,
            GROUP_CAMERA,
            formatRational(exif.getAttribute("BrightnessValue"), " APEX"),
            GROUP_CAMERA
        )
        // No suffix is added to the zoom ratio.
        addRow(
            rows,
            GROUP_CAMERA,
            formatRational(exif.getAttribute("DigitalZoomRatio"), ""),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            sceneCaptureTypeText(exif.getAttributeInt(ExifInterface.TAG_SCENE_CAPTURE_TYPE, -1)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            gainControlText(exif.getAttributeInt(ExifInterface.TAG_GAIN_CONTROL, -1)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            customRenderedText(exif.getAttributeInt(ExifInterface.TAG_CUSTOM_RENDERED, -1)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            GROUP_CAMERA,
            sensingMethodText(exif.getAttributeInt(ExifInterface.TAG_SENSING_METHOD, -1)),
            GROUP_CAMERA
        )
        addRow(
            rows,
            "主体距离范围",
            subjectDistanceRangeText(exif.getAttributeInt(ExifInterface.TAG_SUBJECT_DISTANCE_RANGE, -1)),
            GROUP_CAMERA
        )

        // Advanced group: version, Windows XP text tags, authorship and software.
        addRow(rows, GROUP_ADVANCED, exif.getAttribute(ExifInterface.TAG_EXIF_VERSION), GROUP_ADVANCED)
        // XP tags pass through xpText, which trims and turns blank text into null.
        addRow(
            rows,
            GROUP_ADVANCED,
            xpText(exif.getAttribute("XPTitle")),
            GROUP_ADVANCED
        )
        addRow(
            rows,
            GROUP_ADVANCED,
            xpText(exif.getAttribute("XPSubject")),
            GROUP_ADVANCED
        )
        addRow(
            rows,
            GROUP_ADVANCED,
            xpText(exif.getAttribute("XPRating")),
            GROUP_ADVANCED
        )
        addRow(
            rows,
            GROUP_ADVANCED,
            xpText(exif.getAttribute("XPKeywords")),
            GROUP_ADVANCED
        )
        addRow(
            rows,
            GROUP_ADVANCED,
            xpText(exif.getAttribute("XPComment")),
            GROUP_ADVANCED
        )
        addRow(rows, GROUP_ADVANCED, exif.getAttribute(ExifInterface.TAG_ARTIST), GROUP_ADVANCED)
        addRow(rows, GROUP_ADVANCED, exif.getAttribute(ExifInterface.TAG_COPYRIGHT), GROUP_ADVANCED)
        addRow(rows, GROUP_ADVANCED, exif.getAttribute(ExifInterface.TAG_SOFTWARE), GROUP_ADVANCED)
        // Description and user comment form their own group.
        addRow(
            rows,
            GROUP_DESCRIPTION,
            exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION),
            GROUP_DESCRIPTION
        )
        addRow(rows, GROUP_DESCRIPTION, exif.getAttribute(ExifInterface.TAG_USER_COMMENT), GROUP_DESCRIPTION)
        // The plain DateTime tag is read last, after the capture dates above.
        addRow(
            rows,
            GROUP_ADVANCED,
            formatExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME)),
            GROUP_ADVANCED
        )
        return rows
    }

    /**
     * Trims the value and returns without adding anything when it is null or blank, which lets
     * callers pass formatter results directly. Each appended object carries label, value and group
     * keys.
     */
    private fun addRow(rows: JSONArray, label: String, value: String?, group: String) {
        val v = value?.trim().orEmpty()
        if (v.isEmpty()) return
        rows.put(
            JSONObject().apply {
                put("label", label)
                put("value", v)
                put("group", group)
            }
        )
    }

    /**
     * Returns the first tag, in array order, whose value parses to a positive number, rounded to
     * an integer, e.g. "100" gives 100; null when none qualifies.
     */
    private fun isoValue(exif: ExifInterface): Int? {
        for (tag in arrayOf(
            "ISOSpeedRatings",
            "PhotographicSensitivity",
            "ISOSpeed"
        )) {
            rationalToDouble(exif.getAttribute(tag))?.takeIf { it > 0 }?.let {
                return it.roundToInt()
            }
        }
        return null
    }

    /**
     * Only text that splits on single spaces into exactly two parts is reshaped; every colon in
     * the first part becomes a hyphen and the time is left as is. Other shapes come back trimmed,
     * and blank input gives null.
     */
    private fun formatExifDate(raw: String?): String? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        val parts = text.split(" ")
        if (parts.size != 2) return text
        val date = parts[0].replace(':', '-')
        return "$date ${parts[1]}"
    }

    /**
     * Text without a slash is parsed directly as a decimal, e.g. "2.5" gives 2.5. In the slash
     * branch the first two pieces are taken as numerator and denominator, and any piece that fails
     * to parse gives null.
     */
    private fun rationalToDouble(raw: String?): Double? {
        val text = raw?.trim() ?: return null
        if (text.isEmpty()) return null
        return try {
            if (text.contains('/')) {
                val parts = text.split(*charArrayOf())
                val a = parts.getOrNull(0)?.toDoubleOrNull() ?: return null
                val b = parts.getOrNull(1)?.toDoubleOrNull() ?: return null
                // A zero denominator yields null instead of Infinity or NaN.
                if (b == 0.0) null else a / b
            } else {
                text.toDoubleOrNull()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Null from rationalToDouble passes through as null, so the caller's row is skipped.
     */
    private fun formatRational(raw: String?, suffix: String = ""): String? {
        val value = rationalToDouble(raw) ?: return null
        return "${trimDouble(value)}$suffix"
    }

    /**
     * Values within 0.05 of the nearest integer print as that integer, e.g. 71.98 gives "72".
     * Locale.US keeps a dot as the decimal separator whatever the device locale.
     */
    private fun trimDouble(value: Double): String {
        return if (abs(value - value.roundToInt()) < 0.05) {
            value.roundToInt().toString()
        } else {
            String.format(Locale.US, "", value)
        }
    }

    /**
     * Times of one second or more are printed through trimDouble rather than as a fraction.
     */
    private fun formatExposure(seconds: Double): String {
        if (seconds >= 1.0) return "${trimDouble(seconds)}"
        // The reciprocal is rounded, e.g. 0.0333 s gives 30.03, which rounds to "1/30". Callers
        // pass only positive values, so the division cannot be by zero.
        val denom = (1.0 / seconds).roundToInt()
        return "1/$denom"
    }

    /**
     * Picks one of three formats by magnitude (100 m and up, 10 m and up, below 10 m), then trims
     * trailing zeros from the result.
     */
    private fun formatDistance(meters: Double): String {
        return when {
            meters >= 100 -> String.format(Locale.US, "", meters)
            meters >= 10 -> String.format(Locale.US, "", meters)
            else -> String.format(Locale.US, "", meters)
        }.trimEnd('0').trimEnd(*charArrayOf())
    }

    /**
     * Converts APEX aperture Av to an f-number as 2^(Av/2), e.g. Av 4 gives 2^2 = f/4, and shows
     * the raw APEX value next to it.
     */
    private fun maxApertureText(apex: Double): String {
        val fNumber = 2.0.pow(apex / 2.0)
        return "${trimDouble(fNumber)}（APEX ${trimDouble(apex)}"
    }

    /**
     * Blank text after replacing and trimming returns null so no row is added.
     */
    private fun xpText(raw: String?): String? {
        val text = raw?.replace("", "")?.trim().orEmpty()
        return text.ifEmpty { null }
    }

    /**
     * Handles EXIF orientation codes 1 to 8; the default 0 for a missing tag, and any other value,
     * gives null.
     */
    private fun orientationText(value: Int): String? = when (value) {
        1 -> ""
        2 -> ""
        3 -> ""
        4 -> ""
        5 -> ""
        6 -> "顺时针旋转 90°"
        7 -> ""
        8 -> "逆时针旋转 90°"
        else -> null
    }

    /**
     * Each code table below returns null for codes it does not list, so unknown values add no row.
     */
    private fun exposureProgramText(value: Int): String? = when (value) {
        1 -> ""
        2 -> ""
        3 -> ""
        4 -> ""
        5 -> ""
        6 -> ""
        7 -> ""
        8 -> ""
        else -> null
    }

    private fun exposureModeText(value: Int): String? = when (value) {
        0 -> ""
        1 -> ""
        2 -> ""
        else -> null
    }

    private fun meteringText(value: Int): String? = when (value) {
        1 -> ""
        2 -> "中央重点测光"
        3 -> ""
        4 -> ""
        5 -> ""
        6 -> ""
        else -> null
    }

    /**
     * Code 0 is a valid value here, which is why the caller's missing default is -1 rather than 0.
     */
    private fun whiteBalanceText(value: Int): String? = when (value) {
        0 -> ""
        1 -> ""
        else -> null
    }

    private fun lightSourceText(value: Int): String? = when (value) {
        0 -> ""
        1 -> ""
        2 -> ""
        3 -> ""
        4 -> ""
        9 -> ""
        10 -> ""
        11 -> ""
        12 -> "日光色荧光灯"
        13 -> ""
        14 -> ""
        15 -> ""
        17 -> ""
        18 -> ""
        19 -> ""
        20 -> ""
        21 -> ""
        22 -> ""
        23 -> ""
        24 -> ""
        255 -> ""
        else -> null
    }

    /**
     * Decodes the Flash bit field: bit 0 fired, bits 1 and 2 return-light detection, bits 3 and 4
     * mode, bit 6 red-eye. For example 0x19 has fired set, mode 3 and return-light 0, so it gives
     * the fired text plus the mode-3 text. Negative input (the missing default) gives null.
     */
    private fun flashText(value: Int): String? {
        if (value < 0) return null
        val fired = (value and 0x1) != 0
        val mode = (value shr 3) and 0x3
        val returnLightDetection = (value shr 1) and 0x3
        val redEye = (value and 0x40) != 0
        val parts = mutableListOf<String>()
        parts.add(if (fired) "" else "")
        when (mode) {
            1 -> parts.add("")
            2 -> parts.add("")
            3 -> parts.add("")
        }
        when (returnLightDetection) {
            1 -> parts.add("")
            2 -> parts.add("")
        }
        if (redEye) parts.add("")
        return parts.joinToString("")
    }

    private fun contrastText(value: Int): String? = when (value) {
        0 -> ""
        1 -> ""
        2 -> ""
        else -> null
    }

    private fun saturationText(value: Int): String? = when (value) {
        0 -> ""
        1 -> ""
        2 -> ""
        else -> null
    }

    private fun sharpnessText(value: Int): String? = when (value) {
        0 -> ""
        1 -> ""
        2 -> ""
        else -> null
    }

    private fun sceneCaptureTypeText(value: Int): String? = when (value) {
        0 -> ""
        1 -> ""
        2 -> ""
        3 -> ""
        else -> null
    }

    private fun gainControlText(value: Int): String? = when (value) {
        0 -> ""
        1 -> ""
        2 -> ""
        3 -> ""
        4 -> ""
        else -> null
    }

    private fun customRenderedText(value: Int): String? = when (value) {
        0 -> ""
        1 -> ""
        else -> null
    }

    private fun sensingMethodText(value: Int): String? = when (value) {
        1 -> ""
        2 -> ""
        3 -> ""
        4 -> "三芯片彩色区域"
        5 -> ""
        6 -> ""
        7 -> ""
        else -> null
    }

    private fun subjectDistanceRangeText(value: Int): String? = when (value) {
        0 -> ""
        1 -> ""
        2 -> ""
        3 -> ""
        else -> null
    }

    private fun resolutionUnitText(value: Int): String? = when (value) {
        1 -> ""
        2 -> ""
        3 -> ""
        else -> null
    }

    /**
     * Codes not listed but non-negative are shown as their number, so an unexpected compression
     * still appears; negative gives null.
     */
    private fun compressionText(value: Int): String? = when (value) {
        1 -> ""
        2 -> "CCITT 1D"
        3 -> "T4 / Group 3"
        4 -> "T6 / Group 4"
        5 -> ""
        6 -> ""
        7 -> "JPEG"
        8 -> "Deflate"
        32773 -> "PackBits"
        else -> if (value >= 0) "$value" else null
    }

    /**
     * Photometric interpretation codes; unlisted values give null.
     */
    private fun photometricText(value: Int): String? = when (value) {
        1 -> ""
        2 -> "RGB"
        3 -> ""
        4 -> ""
        5 -> ""
        6 -> ""
        8 -> ""
        9 -> ""
        10 -> ""
        32803 -> ""
        34892 -> ""
        65535 -> ""
        else -> null
    }

    /**
     * Color space codes; unlisted values give null.
     */
    private fun colorSpaceText(value: Int): String? = when (value) {
        1 -> "sRGB"
        2 -> "Adobe RGB"
        65535 -> ""
        else -> null
    }
}
