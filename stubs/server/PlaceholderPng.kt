// Stand-in for the app's backend API server, used by tests and by the README's start command.
// This file makes the one placeholder PNG that the stand-in serves for every cover URL.
package com.selrivan.stub.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/**
 * A small real PNG (90x120, 8-bit RGB, a dark vertical gradient), encoded by hand with the JDK's
 * zlib and CRC32 so that no java.awt is needed.
 */
object PlaceholderPng {
    const val WIDTH = 90
    const val HEIGHT = 120

    val bytes: ByteArray by lazy { encode() }

    private fun encode(): ByteArray {
        // Raw scanlines: each row starts with filter type 0 (None), then R, G, B per pixel.
        val raw = ByteArrayOutputStream()
        for (y in 0 until HEIGHT) {
            raw.write(0)
            val t = y * 255 / (HEIGHT - 1)
            for (x in 0 until WIDTH) {
                raw.write(40 + t / 4)
                raw.write(30 + t / 6)
                raw.write(70 + t / 3)
            }
        }
        val compressed = ByteArrayOutputStream()
        DeflaterOutputStream(compressed).use { it.write(raw.toByteArray()) }

        val header = ByteArrayOutputStream()
        DataOutputStream(header).apply {
            writeInt(WIDTH)
            writeInt(HEIGHT)
            writeByte(8) // bit depth
            writeByte(2) // colour type: truecolour
            writeByte(0) // compression: deflate
            writeByte(0) // filter method
            writeByte(0) // no interlace
        }

        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(data, "IHDR", header.toByteArray())
        chunk(data, "IDAT", compressed.toByteArray())
        chunk(data, "IEND", ByteArray(0))
        data.flush()
        return out.toByteArray()
    }

    private fun chunk(out: DataOutputStream, type: String, body: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        out.writeInt(body.size)
        out.write(typeBytes)
        out.write(body)
        val crc = CRC32()
        crc.update(typeBytes)
        crc.update(body)
        out.writeInt(crc.value.toInt())
    }
}
