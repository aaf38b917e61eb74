/*
 * Holds the numeric codes of the Picture Transfer Protocol (PTP) as compile-time constants. They
 * cover container types, response codes, event codes, operation codes, a storage ID, a default
 * session ID and object formats, plus Canon and Sony vendor codes. It also defines CaptureProfile
 * and a default instance of it. None of these members runs any logic: other code reads the values
 * and compares them against codes it receives.
 */
package com.melsadex.ftp.wired.ptp

/**
 * PTP 协议常量，含 Canon / Sony 厂商扩展
 */
object PtpConstants {
    /**
     * Carries a standard/vendor flag, a vendor opcode and its parameter list; the constructor
     * defaults are true, 0 and an empty list.
     */
    data class CaptureProfile(
        val useStandard: Boolean = true,
        val vendorOpcode: Int = 0,
        val vendorParams: List<Int> = emptyList()
    )

    // ======== PTP 容器类型 ========
    const val CONTAINER_COMMAND = 0x0001
    const val CONTAINER_DATA = 0x0002
    const val CONTAINER_RESPONSE = 0x0003
    const val CONTAINER_EVENT = 0x0004
    /**
     * Unlike the other container types, which run from 1 to 4, this one is 0.
     */
    const val CONTAINER_VENDOR = 0x0000

    // ======== PTP 响应码 ========
    const val RC_UNDEFINED = 0x2000
    const val RC_OK = 0x2001
    const val RC_GENERAL_ERROR = 0x2002
    const val RC_SESSION_NOT_OPEN = 0x2003
    const val RC_INVALID_TRANSACTION_ID = 0x2004
    const val RC_OPERATION_NOT_SUPPORTED = 0x2005
    const val RC_PARAMETER_NOT_SUPPORTED = 0x2006
    const val RC_INCOMPLETE_TRANSFER = 0x2007
    const val RC_INVALID_STORAGE_ID = 0x2008
    const val RC_INVALID_OBJECT_HANDLE = 0x2009
    const val RC_STORE_NOT_AVAILABLE = 0x200A
    const val RC_ACCESS_DENIED = 0x200F
    const val RC_SESSION_ALREADY_OPEN = 0x201E
    /**
     * These response codes are not in numeric order (0x200F comes before 0x201E and 0x200C), so
     * don't rely on them being sorted.
     */
    const val RC_STORE_FULL = 0x200C
    const val RC_INVALID_PARAMETER = 0x201D
    const val RC_DEVICE_BUSY = 0x2019

    // ======== PTP 事件码 ========
    const val EC_CANCEL_TRANSACTION = 0x4001
    const val EC_OBJECT_ADDED = 0x4002
    const val EC_OBJECT_REMOVED = 0x4003
    const val EC_STORE_ADDED = 0x4004
    const val EC_DEVICE_PROP_CHANGED = 0x4006
    const val EC_OBJECT_INFO_CHANGED = 0x4007
    const val EC_CAPTURE_COMPLETE = 0x400D

    // ======== Canon vendor 扩展 ========
    const val CANON_VENDOR_ID = 0x000004A9
    /**
     * Canon vendor codes fall in the 0xC1xx and 0x91xx ranges, and Sony's event codes fall in
     * 0xC2xx.
     */
    const val EC_CANON_EOS_REQUEST_OBJECT_TRANSFER = 0xC186
    const val EC_CANON_EOS_REQUEST_OBJECT_TRANSFER_64 = 0xC1A9
    const val EC_CANON_EOS_OBJECT_ADDED_EX = 0xC181
    const val OP_CANON_EOS_GET_PARTIAL_OBJECT = 0x9107
    const val OP_CANON_EOS_SET_DEVICE_PROP_VALUE = 0x9110
    /**
     * This is a device property code, not an opcode, even though it sits among the Canon opcodes.
     */
    const val PROP_CANON_EOS_CAPTURE_DESTINATION = 0xD11C
    const val OP_CANON_EOS_SET_EVENT_MODE = 0x9115
    const val OP_CANON_EOS_SET_REMOTE_MODE = 0x9114
    const val OP_CANON_EOS_GET_EVENT = 0x9116
    const val OP_CANON_EOS_TRANSFER_COMPLETE = 0x9117
    const val OP_CANON_EOS_GET_OBJECT_INFO_64 = 0x9170
    const val OP_CANON_EOS_GET_OBJECT_64 = 0x9171

    // ======== Sony vendor 扩展 ========
    const val SONY_VENDOR_ID = 0x0000054C
    const val EC_SONY_OBJECT_ADDED = 0xC201
    const val EC_SONY_OBJECT_REMOVED = 0xC202
    const val EC_SONY_DEVICE_PROP_CHANGED = 0xC203
    const val EC_SONY_CAPTURED_EVENT = 0xC206

    // ======== PTP 操作码 ========
    const val OP_GET_DEVICE_INFO = 0x1001
    const val OP_OPEN_SESSION = 0x1002
    const val OP_CLOSE_SESSION = 0x1003
    const val OP_GET_STORAGE_IDS = 0x1004
    const val OP_GET_STORAGE_INFO = 0x1005
    const val OP_GET_NUM_OBJECTS = 0x1006
    const val OP_GET_OBJECT_HANDLES = 0x1007
    const val OP_GET_OBJECT_INFO = 0x1008
    const val OP_GET_OBJECT = 0x1009
    const val OP_GET_THUMB = 0x100A
    const val OP_DELETE_OBJECT = 0x100B
    const val OP_INITIATE_CAPTURE = 0x100E
    const val OP_GET_DEVICE_PROP_DESC = 0x1014
    const val OP_GET_DEVICE_PROP_VALUE = 0x1015
    const val OP_SET_DEVICE_PROP_VALUE = 0x1016
    const val OP_INITIATE_OPEN_CAPTURE = 0x101C

    /**
     * These are also Canon EOS opcodes, but they are listed here rather than in the Canon section.
     */
    const val OP_CANON_EOS_REMOTE_RELEASE_ON = 0x9128
    const val OP_CANON_EOS_REMOTE_RELEASE_OFF = 0x9129
    const val OP_CANON_EOS_PC_HDD_CAPACITY = 0x911A

    // ======== PTP 存储ID ========
    const val STORAGE_ID_ALL = 0xFFFFFFFF.toInt()

    // ======== 默认会话ID ========
    const val DEFAULT_SESSION_ID = 1

    // ======== 对象格式 ========
    const val FORMAT_UNDEFINED = 0x3000
    const val FORMAT_ASSOCIATION = 0x3001
    const val FORMAT_EXIF_JPEG = 0x3801
    const val FORMAT_TIFF_EP = 0x3802
    const val FORMAT_JFIF = 0x3808

    /**
     * This default differs from the bare constructor defaults only in vendorParams:
     * 0xffffffff.toInt() is -1, the same bit pattern as STORAGE_ID_ALL, and it is followed by 0.
     */
    val DEFAULT_CAPTURE_PROFILE = CaptureProfile(
        useStandard = true,
        vendorOpcode = 0x0,
        vendorParams = listOf(0xffffffff.toInt(), 0x0)
    )
}
