// Stands for the phone's USB host stack (the kernel's usbfs behind UsbDeviceConnection and
// UsbRequest): each transfer goes to the UsbStandIn plugged in at the connection's device.
//
// A test loads the shadows with @Config(shadows = [UsbConnectionShadow::class, UsbRequestShadow::class])
// and plugs a stand-in in with
//   fun attachUsbDevice(standIn: UsbStandIn, iface: UsbInterface, vendorId: Int, productId: Int,
//                       productName: String, name: String = "/dev/bus/usb/001/002"): UsbDevice
// (one configuration holding iface; added to UsbManager with permission; USB host declared), where
//   fun usbInterface(cls: Int, subclass: Int, protocol: Int, vararg endpoints: UsbEndpoint): UsbInterface
// builds the interface from public UsbEndpoint(address, attributes, maxPacketSize, interval)s.
package com.melsadex.ftp.stubs.usb

import android.content.pm.PackageManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/** Stand-ins by device name. */
val usbStandIns = ConcurrentHashMap<String, UsbStandIn>()

fun usbInterface(cls: Int, subclass: Int, protocol: Int, vararg endpoints: UsbEndpoint): UsbInterface =
    UsbInterface(0, 0, "", cls, subclass, protocol).apply { setEndpoints(arrayOf(*endpoints)) }

fun attachUsbDevice(
    standIn: UsbStandIn, iface: UsbInterface, vendorId: Int, productId: Int,
    productName: String, name: String = "/dev/bus/usb/001/002",
): UsbDevice {
    val config = UsbConfiguration(1, "", 0x80, 250).apply { setInterfaces(arrayOf(iface)) }
    val device = UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "", productName, "1.0",
        arrayOf(config), null, false, false, false, false, false).build(IUsbSerialReader.Default())
    usbStandIns[name] = standIn
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
    return device
}

@Implements(UsbDeviceConnection::class)
class UsbConnectionShadow {
    @field:RealObject lateinit var real: UsbDeviceConnection
    /** Requests queued on this connection, completed in order by requestWait. */
    val queued = ConcurrentLinkedQueue<UsbRequest>()

    private fun device(): UsbStandIn? =
        usbStandIns[ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName]

    @Implementation fun claimInterface(iface: UsbInterface, force: Boolean) = device() != null
    @Implementation fun releaseInterface(iface: UsbInterface) = true

    @Implementation
    fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        device()?.control(type, request, value, index, buffer, length) ?: -1

    @Implementation
    fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) = bulkTransfer(ep, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val dev = device() ?: return -1
        if (ep.direction == UsbConstants.USB_DIR_OUT) {
            dev.bulkOut(ep.address, buffer.copyOfRange(offset, offset + length))
            return length
        }
        val data = dev.bulkIn(ep.address, length, timeout) ?: return -1
        System.arraycopy(data, 0, buffer, offset, data.size)
        return data.size
    }

    /** The first queued request that gets data, or null once none is queued (all cancelled). */
    @Implementation
    fun requestWait(): UsbRequest? {
        while (true) {
            val request = queued.peek() ?: return null
            val r = Shadow.extract<UsbRequestShadow>(request)
            val data = device()?.bulkIn(r.endpoint.address, r.buffer.remaining(), 50) ?: continue
            if (queued.remove(request)) {
                r.buffer.put(data)
                return request
            }
        }
    }
}

@Implements(UsbRequest::class)
class UsbRequestShadow {
    @field:RealObject lateinit var real: UsbRequest
    private var connection: UsbConnectionShadow? = null
    lateinit var endpoint: UsbEndpoint
    lateinit var buffer: ByteBuffer

    @Implementation
    fun initialize(conn: UsbDeviceConnection, ep: UsbEndpoint): Boolean {
        connection = Shadow.extract(conn)
        endpoint = ep
        return true
    }

    @Implementation
    fun queue(buf: ByteBuffer): Boolean {
        buffer = buf
        return connection?.queued?.add(real) ?: false
    }

    @Implementation fun cancel(): Boolean = connection?.queued?.remove(real) ?: false

    @Implementation
    fun close() {
        connection?.queued?.remove(real)
        connection = null
    }
}
