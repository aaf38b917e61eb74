// Stands for android.mtp.MtpDevice (native libmtp, which Robolectric lacks), talking to the
// PtpCamera plugged in at the device: open, storage ids and info, object handles, object info,
// importFile and getObject. open fails while the camera's refuseMtp is set.
// Load with @Config(shadows = [MtpDeviceShadow::class]).
package com.melsadex.ftp.stubs.camera

import android.hardware.usb.UsbDeviceConnection
import android.mtp.MtpDevice
import android.mtp.MtpObjectInfo
import android.mtp.MtpStorageInfo
import com.melsadex.ftp.stubs.usb.usbStandIns
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File

@Implements(MtpDevice::class)
class MtpDeviceShadow {
    @field:RealObject lateinit var real: MtpDevice
    private var camera: PtpCamera? = null

    @Implementation
    fun open(connection: UsbDeviceConnection): Boolean {
        // The connection's file descriptor, which MtpDevice opens the device through, is not used
        // here; the camera is looked up by device name alone.
        val cam = usbStandIns[real.deviceName] as? PtpCamera
        if (cam == null || cam.refuseMtp) return false
        camera = cam
        return true
    }

    @Implementation fun close() { camera = null }

    @Implementation fun getStorageIds(): IntArray? = camera?.let { intArrayOf(PtpCamera.STORAGE) }

    @Implementation
    fun getStorageInfo(storageId: Int): MtpStorageInfo? {
        val cam = camera?.takeIf { storageId == PtpCamera.STORAGE } ?: return null
        return ReflectionHelpers.callConstructor(MtpStorageInfo::class.java).also {
            ReflectionHelpers.setField(it, "mStorageId", storageId)
            ReflectionHelpers.setField(it, "mMaxCapacity", cam.card.totalSpace)
            ReflectionHelpers.setField(it, "mFreeSpace", cam.card.usableSpace)
            ReflectionHelpers.setField(it, "mDescription", "SD")
        }
    }

    @Implementation
    fun getObjectHandles(storageId: Int, format: Int, objectHandle: Int): IntArray? =
        camera?.handles(storageId, format, objectHandle)

    @Implementation
    fun getObjectInfo(objectHandle: Int): MtpObjectInfo? {
        val cam = camera ?: return null
        val f = cam.file(objectHandle) ?: return null
        return MtpObjectInfo.Builder().setObjectHandle(objectHandle).setStorageId(PtpCamera.STORAGE)
            .setFormat(cam.format(f)).setCompressedSize(if (f.isFile) f.length() else 0).setName(f.name)
            .setParent(cam.parentOf(f)).setAssociationType(if (f.isDirectory) 1 else 0)
            .setDateCreated(f.lastModified()).setDateModified(f.lastModified()).build()
    }

    @Implementation
    fun importFile(objectHandle: Int, destPath: String): Boolean =
        camera?.file(objectHandle)?.takeIf { it.isFile }?.copyTo(File(destPath), true) != null

    /**
     * objectSize is neither checked nor used and the whole file comes back, whereas MtpDevice
     * rejects a negative size and reads that many bytes.
     */
    @Implementation
    fun getObject(objectHandle: Int, objectSize: Int): ByteArray? = camera?.file(objectHandle)?.readBytes()
}
