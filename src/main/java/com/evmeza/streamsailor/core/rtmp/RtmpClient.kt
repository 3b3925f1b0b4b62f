/*
 * Publishes a live audio and video stream to an RTMP or RTMPS server over a raw socket. connect
 * opens the socket and does the handshake. It then sends the setup commands in a fixed order,
 * reading and discarding server replies within short time windows between steps, and sets
 * isConnected only when every step succeeds. After that, sendMetadata and sendFlvTag pass
 * AMF0-encoded or FLV tag payloads to sendRtmpChunk, which splits each message into 4096-byte
 * chunks, and sendMutex keeps the chunks of two messages from interleaving. A send failure clears
 * isConnected and records lastErrorMessage, and close releases the socket and streams.
 */
package com.evmeza.streamsailor.core.rtmp

import android.util.Log
import com.evmeza.streamsailor.core.encoder.StreamCodec
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class RtmpClient {
    /**
     * connect sets the socket and both streams together, and close nulls them, so the send methods
     * copy outputStream into a local before using it.
     */
    private var socket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    /**
     * Set true only at the end of a successful connect; cleared by close or by the first failed
     * sendFlvTag. Senders check it once before and again after taking sendMutex.
     */
    val isConnected = AtomicBoolean(false)
    private val bytesSent = AtomicLong(0)
    /**
     * Baseline for updateBitrateStats; it is reset in connect and otherwise only changed under
     * sendMutex.
     */
    private var lastBitrateCalcTime = System.currentTimeMillis()
    private var lastBytesSent = 0L

    var lastErrorMessage: String? = null
        private set

    val isConnectedState: Boolean get() = isConnected.get()

    // Bitrate stats calculation
    var currentBitrateKbps: Long = 0L
        private set

    suspend fun connect(url: String, streamKey: String): Boolean = withContext(Dispatchers.IO) {
        lastErrorMessage = null
        try {
            Log.d(TAG, "Connecting to RTMP(S) URL: $url")

            val isRtmps = url.startsWith("rtmps://", ignoreCase = true)
            val host = extractHost(url)
            val port = extractPort(url)

            val rawSocket = if (isRtmps) {
                val sslSocketFactory = SSLSocketFactory.getDefault()
                // Checks that the server's certificate names the host, as HTTPS does.
                (sslSocketFactory.createSocket(host, port) as SSLSocket).apply {
                    sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                }
            } else {
                Socket(host, port)
            }.apply {
                // This timeout bounds the blocking reads in performHandshake; drainServerMessages
                // lowers it to 150 ms, and the end of connect clears it.
                soTimeout = 15000 // 15 second read timeout during negotiation
            }
            
            socket = rawSocket
            // Writes collect in this 64 KB buffer; sendRtmpChunk flushes after each whole message,
            // so no partial message waits in it between calls.
            outputStream = BufferedOutputStream(rawSocket.getOutputStream(), 65536)
            inputStream = rawSocket.getInputStream()

            val dis = DataInputStream(inputStream!!)
            val dos = DataOutputStream(outputStream!!)

            // 1. RTMP Handshake
            if (!performHandshake(dis, dos)) {
                lastErrorMessage = "RTMPS Handshake failed"
                Log.e(TAG, lastErrorMessage!!)
                close()
                return@withContext false
            }

            // 2. Set Chunk Size to 4096
            sendSetChunkSize(dos, 4096)

            // 3. Send Connect command
            sendConnectCommand(dos, host, url)
            // Waits up to 600 ms, discarding whatever the server sends back; only a closed
            // connection or a read error stops the setup here.
            if (!drainServerMessages(dis, 600)) {
                close()
                return@withContext false
            }

            // 4. Send releaseStream
            sendReleaseStream(dos, streamKey)
            // FCPublish follows releaseStream without a wait in between; the result of the 200 ms
            // drain after them does not stop the setup.
            sendFCPublish(dos, streamKey)
            // Drain received responses with a fast 200ms timeout window
            drainServerMessages(dis, 200)

            // 5. Send createStream
            sendCreateStream(dos)
            // The createStream reply is read and discarded, not parsed; the message stream id 1
            // used by publish, sendFlvTag and sendMetadata is assumed rather than taken from it.
            if (!drainServerMessages(dis, 400)) {
                close()
                return@withContext false
            }

            // 6. Send publish command
            sendPublish(dos, streamKey)
            if (!drainServerMessages(dis, 400)) {
                close()
                return@withContext false
            }

            // Reset read timeout to 0 (indefinite) after negotiation completion
            rawSocket.soTimeout = 0
            // Set only after publish's drain succeeds, so sendFlvTag and sendMetadata do nothing
            // during negotiation.
            isConnected.set(true)
            lastBitrateCalcTime = System.currentTimeMillis()
            lastBytesSent = 0L
            Log.d(TAG, "Successfully connected and publishing to RTMP endpoint!")
            return@withContext true

        } catch (e: Exception) {
            // Handshake timeouts, TLS errors and refused connections all end here; close then
            // discards the partly opened socket.
            lastErrorMessage = e.localizedMessage ?: e.message ?: "Network error connecting to YouTube RTMPS"
            Log.e(TAG, "Error connecting RTMPS client: ${e.message}", e)
            close()
            return@withContext false
        }
    }

    suspend fun sendFlvTag(tag: FlvTag) = withContext(Dispatchers.IO) {
        // Fast exit without taking the lock; the same check repeats inside the lock.
        if (!isConnected.get()) return@withContext
        val os = outputStream ?: return@withContext

        try {
            sendMutex.lock()
            try {
                // close or another failing send may have cleared the flag while this call waited
                // for the mutex.
                if (!isConnected.get()) return@withContext

                // Tag type 9 goes on chunk stream 4; any other type, audio included, goes on 5.
                val chunkStreamId = if (tag.type == 9) 4 else 5 // 4 for video, 5 for audio
                val messageStreamId = 1

                sendRtmpChunk(
                    os = os,
                    chunkStreamId = chunkStreamId,
                    messageType = tag.type,
                    timestamp = tag.timestampMs.toInt(),
                    messageStreamId = messageStreamId,
                    payload = tag.data
                )

                // Only payload bytes are counted, so chunk headers, such as the 14 header bytes of
                // a 10000-byte tag, are left out of the bitrate.
                bytesSent.addAndGet(tag.data.size.toLong())
                updateBitrateStats()
            } finally {
                sendMutex.unlock()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending RTMP tag: ${e.message}", e)
            // Only the first failure records its message; later failures only log. The socket
            // stays open until close is called.
            if (isConnected.get()) {
                isConnected.set(false)
                lastErrorMessage = "Connection to RTMP server lost: ${e.message}"
            }
        }
    }

    suspend fun sendMetadata(width: Int, height: Int, fps: Int, bitrateKbps: Int, sampleRate: Int = 48000, channels: Int = 2, codec: StreamCodec = StreamCodec.AVC_H264) = withContext(Dispatchers.IO) {
        if (!isConnected.get()) return@withContext
        val os = outputStream ?: return@withContext

        try {
            sendMutex.lock()
            try {
                if (!isConnected.get()) return@withContext

                // Payload layout: two AMF strings, then an ECMA array of name and value pairs
                // closed by the 00 00 09 end marker.
                val baos = ByteArrayOutputStream()
                // 1. @setDataFrame string
                writeAmfString(baos, "@setDataFrame")
                // 2. onMetaData string
                writeAmfString(baos, "onMetaData")

                // 3. ECMA Array (type 8)
                baos.write(8) // type array
                
                // Array element count
                val propertiesCount = 12
                // The count, written as 4 big-endian bytes (12 gives 00 00 00 0C), must equal the
                // number of pairs written below, which is twelve.
                baos.write((propertiesCount shr 24) and 0xFF)
                baos.write((propertiesCount shr 16) and 0xFF)
                baos.write((propertiesCount shr 8) and 0xFF)
                baos.write(propertiesCount and 0xFF)

                // Write key-value pairs
                writeAmfPairNumber(baos, "duration", 0.0)
                writeAmfPairNumber(baos, "width", width.toDouble())
                writeAmfPairNumber(baos, "height", height.toDouble())
                writeAmfPairNumber(baos, "videodatarate", bitrateKbps.toDouble())
                writeAmfPairNumber(baos, "framerate", fps.toDouble())
                // Only HEVC_H265 changes this id; every other StreamCodec value gets 7.0.
                writeAmfPairNumber(baos, "videocodecid", when (codec) {
                    StreamCodec.HEVC_H265 -> 12.0
                    else -> 7.0
                })
                // Audio rate and sample size are fixed, whatever the arguments; stereo is true
                // only when channels is exactly 2, so 1 or 6 both give false.
                writeAmfPairNumber(baos, "audiodatarate", 128.0)
                writeAmfPairNumber(baos, "audiosamplerate", sampleRate.toDouble())
                writeAmfPairNumber(baos, "audiosamplesize", 16.0)
                writeAmfPairBoolean(baos, "stereo", channels == 2)
                writeAmfPairNumber(baos, "audiocodecid", 10.0)
                writeAmfPair(baos, "encoder", "StreamSailor 8K")

                // Object end marker bytes: 00 00 09
                baos.write(0)
                baos.write(0)
                baos.write(9)

                val payload = baos.toByteArray()

                sendRtmpChunk(
                    os = os,
                    chunkStreamId = 4, // Send metadata on the same stream chunk ID as video
                    messageType = 18, // message type 18: Data
                    timestamp = 0,
                    messageStreamId = 1,
                    payload = payload
                )
                Log.d(TAG, "Sent @setDataFrame onMetaData: ${width}x${height} @ ${fps}fps, ${bitrateKbps}kbps, codec=${codec.name}")
            } finally {
                sendMutex.unlock()
            }
        } catch (e: Exception) {
            // Unlike sendFlvTag, a failure here leaves isConnected and lastErrorMessage unchanged.
            Log.e(TAG, "Error sending metadata: ${e.message}", e)
        }
    }

    fun close() {
        // The flag is cleared first, so senders that check it afterwards return at once. close
        // does not take sendMutex, so a send already writing can fail on the closed stream and
        // then record its own error.
        isConnected.set(false)
        try {
            // If one close throws, the later closes in this block are skipped, but the finally
            // block still clears all three references.
            inputStream?.close()
            outputStream?.close()
            socket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing RTMP socket: ${e.message}")
        } finally {
            inputStream = null
            outputStream = null
            socket = null
        }
    }

    // --- Private RTMP Negotiation Protocol Helpers ---

    private fun performHandshake(dis: DataInputStream, dos: DataOutputStream): Boolean {
        // Send C0 version = 3
        dos.writeByte(3)
        
        // Send C1 (1536 bytes)
        val c1 = ByteArray(1536)
        // Only the first 8 bytes are zeroed; the random rest is not compared against S2.
        Random().nextBytes(c1)
        // Set first 4 bytes (timestamp) and next 4 bytes (zeros) to 0
        c1[0] = 0; c1[1] = 0; c1[2] = 0; c1[3] = 0
        c1[4] = 0; c1[5] = 0; c1[6] = 0; c1[7] = 0
        dos.write(c1)
        dos.flush()

        // Read S0
        val s0 = dis.readByte()
        // Any version byte other than 3 fails the handshake.
        if (s0 != 3.toByte()) {
            Log.e(TAG, "Invalid S0 version: $s0")
            return false
        }

        // Read S1 (1536 bytes)
        val s1 = ByteArray(1536)
        // readFully blocks until all 1536 bytes arrive; a 15 s timeout or an early close throws,
        // and connect's catch handles it.
        dis.readFully(s1)

        // Send C2 (copy of S1)
        dos.write(s1)
        // C2 echoes S1 unchanged and must be flushed before S2 is read, or the buffered write and
        // this read would wait on each other.
        dos.flush()

        // Read S2 (1536 bytes)
        val s2 = ByteArray(1536)
        // S2 is read only to consume it from the stream; its bytes are not checked.
        dis.readFully(s2)

        return true
    }

    /**
     * The payload is one big-endian int (4096 gives 00 00 10 00), sent on chunk stream 2 with
     * message stream 0. It must equal the chunkSize constant in sendRtmpChunk and be sent before
     * any larger message.
     */
    private fun sendSetChunkSize(dos: DataOutputStream, chunkSize: Int) {
        val baos = ByteArrayOutputStream()
        val dataDos = DataOutputStream(baos)
        dataDos.writeInt(chunkSize)
        sendRtmpChunk(dos, chunkStreamId = 2, messageType = 1, timestamp = 0, messageStreamId = 0, payload = baos.toByteArray())
    }

    private fun sendConnectCommand(dos: DataOutputStream, host: String, tcUrl: String) {
        val baos = ByteArrayOutputStream()
        // Transaction ids run 1 to 4 through connect, releaseStream, FCPublish and createStream;
        // publish uses 0.
        writeAmfString(baos, "connect")
        writeAmfNumber(baos, 1.0) // Transaction ID
        baos.write(3) // Object marker
        writeAmfPair(baos, "app", "live2")
        writeAmfPair(baos, "flashVer", "FMLE/3.0 (compatible; StreamSailor/1.0)")
        writeAmfPair(baos, "swfUrl", "")
        writeAmfPair(baos, "tcUrl", tcUrl)
        writeAmfPair(baos, "type", "nonprivate")
        baos.write(0)
        baos.write(0)
        baos.write(9) // End object marker

        // Every command before publish goes on chunk stream 3 with message stream 0.
        sendRtmpChunk(dos, chunkStreamId = 3, messageType = 20, timestamp = 0, messageStreamId = 0, payload = baos.toByteArray())
    }

    /**
     * releaseStream and FCPublish share one layout: name, transaction id, null, then the stream
     * key.
     */
    private fun sendReleaseStream(dos: DataOutputStream, streamKey: String) {
        val baos = ByteArrayOutputStream()
        writeAmfString(baos, "releaseStream")
        writeAmfNumber(baos, 2.0) // Transaction ID
        baos.write(5) // Null marker
        writeAmfString(baos, streamKey)
        sendRtmpChunk(dos, 3, 20, 0, 0, baos.toByteArray())
    }

    private fun sendFCPublish(dos: DataOutputStream, streamKey: String) {
        val baos = ByteArrayOutputStream()
        writeAmfString(baos, "FCPublish")
        writeAmfNumber(baos, 3.0) // Transaction ID
        baos.write(5) // Null marker
        writeAmfString(baos, streamKey)
        sendRtmpChunk(dos, 3, 20, 0, 0, baos.toByteArray())
    }

    private fun sendCreateStream(dos: DataOutputStream) {
        val baos = ByteArrayOutputStream()
        writeAmfString(baos, "createStream")
        writeAmfNumber(baos, 4.0) // Transaction ID
        baos.write(5) // Null marker
        sendRtmpChunk(dos, 3, 20, 0, 0, baos.toByteArray())
    }

    private fun sendPublish(dos: DataOutputStream, streamKey: String) {
        val baos = ByteArrayOutputStream()
        writeAmfString(baos, "publish")
        writeAmfNumber(baos, 0.0) // Transaction ID
        baos.write(5) // Null marker
        writeAmfString(baos, streamKey)
        writeAmfString(baos, "live") // command
        // publish is the first command on message stream 1, sent on its own chunk stream 8, with
        // "live" after the key.
        sendRtmpChunk(dos, chunkStreamId = 8, messageType = 20, timestamp = 0, messageStreamId = 1, payload = baos.toByteArray())
    }

    /**
     * Reads and discards server bytes until totalWaitMs passes or the server stays quiet for 150
     * ms. With 600 ms and replies every 100 ms it reads for about 600 ms; if nothing arrives for
     * 150 ms it stops early. In both cases it returns true. Only end of stream or another read
     * error returns false.
     */
    private fun drainServerMessages(dis: DataInputStream, totalWaitMs: Int): Boolean {
        val sock = socket ?: return false
        try {
            // Set temporary soTimeout for sock.read/drain operations
            sock.soTimeout = 150
            val buf = ByteArray(4096)
            val startTime = System.currentTimeMillis()
            while (System.currentTimeMillis() - startTime < totalWaitMs) {
                try {
                    val read = dis.read(buf)
                    if (read == -1) {
                        Log.e(TAG, "Server closed connection during negotiation")
                        lastErrorMessage = "YouTube closed the connection. Please ensure stream key is valid and your YouTube Live broadcast is ready."
                        return false
                    }
                    if (read == 0) break
                    Log.d(TAG, "Drained $read bytes from RTMP server")
                } catch (e: SocketTimeoutException) {
                    break // Normal timeout, ready to proceed
                }
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error draining server messages: ${e.message}")
            lastErrorMessage = "Connection to RTMP server lost: ${e.message}"
            return false
        }
    }

    // Custom RTMP chunk multiplexer
    private fun sendRtmpChunk(
        os: OutputStream,
        chunkStreamId: Int,
        messageType: Int,
        timestamp: Int,
        messageStreamId: Int,
        payload: ByteArray
    ) {
        // Must equal the size announced by sendSetChunkSize.
        val chunkSize = 4096
        val messageLength = payload.size
        var offset = 0
        var firstChunk = true
        // Timestamps from 0 to 0xFFFFFE fit the 3-byte field. 16777215 or a negative value writes
        // FF FF FF there and sends the full 4 bytes after the header.
        val extTime = timestamp !in 0 until 0xFFFFFF

        // A 10000-byte payload goes out as chunks of 4096, 4096 and 1808 bytes: the first with a
        // 12-byte header, the others with a 1-byte header.
        while (offset < messageLength) {
            val lengthToSend = minOf(chunkSize, messageLength - offset)

            if (firstChunk) {
                // Standard header: fmt=0 (0x00)
                os.write(chunkStreamId and 0x3F)

                // Timestamp or extended timestamp
                if (extTime) {
                    os.write(0xFF)
                    os.write(0xFF)
                    os.write(0xFF)
                } else {
                    os.write((timestamp shr 16) and 0xFF)
                    os.write((timestamp shr 8) and 0xFF)
                    os.write(timestamp and 0xFF)
                }

                // Message length
                os.write((messageLength shr 16) and 0xFF)
                os.write((messageLength shr 8) and 0xFF)
                os.write(messageLength and 0xFF)

                // Message type
                os.write(messageType)

                // Message stream ID in Little-Endian
                os.write(messageStreamId and 0xFF)
                // Stream id 1 is written as 01 00 00 00.
                os.write((messageStreamId shr 8) and 0xFF)
                os.write((messageStreamId shr 16) and 0xFF)
                os.write((messageStreamId shr 24) and 0xFF)

                if (extTime) {
                    os.write((timestamp shr 24) and 0xFF)
                    os.write((timestamp shr 16) and 0xFF)
                    os.write((timestamp shr 8) and 0xFF)
                    os.write(timestamp and 0xFF)
                }

                firstChunk = false
            } else {
                // Chunk continuation header: fmt=3 (0xC0)
                os.write((chunkStreamId and 0x3F) or 0xC0)

                // Continuation chunks repeat the 4-byte extended timestamp whenever the first
                // chunk carried one.
                if (extTime) {
                    os.write((timestamp shr 24) and 0xFF)
                    os.write((timestamp shr 16) and 0xFF)
                    os.write((timestamp shr 8) and 0xFF)
                    os.write(timestamp and 0xFF)
                }
            }

            // Write payload body
            os.write(payload, offset, lengthToSend)
            offset += lengthToSend
        }
        // Flushed once per message, after its last chunk.
        os.flush()
    }

    // AMF encoders
    private fun writeAmfString(baos: ByteArrayOutputStream, str: String) {
        // "live" encodes as 02 00 04 followed by its 4 bytes; the length is 2 bytes.
        baos.write(0x02) // String marker
        val strBytes = str.toByteArray(Charsets.UTF_8)
        baos.write((strBytes.size shr 8) and 0xFF)
        baos.write(strBytes.size and 0xFF)
        baos.write(strBytes)
    }

    private fun writeAmfNumber(baos: ByteArrayOutputStream, num: Double) {
        baos.write(0x00) // Number marker
        // Eight big-endian IEEE 754 bytes follow the marker; 1.0 gives 00 3F F0 00 00 00 00 00 00.
        val bits = java.lang.Double.doubleToLongBits(num)
        for (i in 7 downTo 0) {
            baos.write(((bits shr (i * 8)) and 0xFF).toInt())
        }
    }

    /**
     * Object keys carry no type marker, only a 2-byte length and the bytes; the value then carries
     * its own marker.
     */
    private fun writeAmfPair(baos: ByteArrayOutputStream, key: String, value: String) {
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        baos.write((keyBytes.size shr 8) and 0xFF)
        baos.write(keyBytes.size and 0xFF)
        baos.write(keyBytes)
        writeAmfString(baos, value)
    }

    private fun writeAmfPairNumber(baos: ByteArrayOutputStream, key: String, value: Double) {
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        baos.write((keyBytes.size shr 8) and 0xFF)
        baos.write(keyBytes.size and 0xFF)
        baos.write(keyBytes)
        writeAmfNumber(baos, value)
    }

    private fun writeAmfPairBoolean(baos: ByteArrayOutputStream, key: String, value: Boolean) {
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        baos.write((keyBytes.size shr 8) and 0xFF)
        baos.write(keyBytes.size and 0xFF)
        baos.write(keyBytes)
        baos.write(0x01) // Boolean marker
        baos.write(if (value) 1 else 0)
    }

    private fun updateBitrateStats() {
        val now = System.currentTimeMillis()
        val timeDiff = now - lastBitrateCalcTime
        // Called only from sendFlvTag under sendMutex. Example: 250000 new bytes over 1000 ms
        // gives 250000 * 8 / 1000 = 2000 kbps; calls less than a second apart keep the old value.
        if (timeDiff >= 1000) { // compute every 1 sec
            val totalBytes = bytesSent.get()
            val bytesDiff = totalBytes - lastBytesSent
            currentBitrateKbps = (bytesDiff * 8) / timeDiff
            lastBytesSent = totalBytes
            lastBitrateCalcTime = now
        }
    }

    private fun extractHost(url: String): String {
        // Scheme removal ignores case, as the rtmps check does. The host ends at the first '/' or
        // ':'. An empty host falls back to the default.
        val cleanUrl = url.replace("rtmps://", "", ignoreCase = true).replace("rtmp://", "", ignoreCase = true)
        val hostPart = cleanUrl.split("/")[0].split(":")[0]
        return hostPart.ifEmpty { "a.rtmp.youtube.com" }
    }

    private fun extractPort(url: String): Int {
        // An rtmps URL always uses 443, even when it names another port.
        if (url.startsWith("rtmps://", ignoreCase = true)) {
            return 443
        }
        val cleanUrl = url.replace("rtmp://", "", ignoreCase = true)
        val hostPart = cleanUrl.split("/")[0]
        return if (hostPart.contains(":")) {
            hostPart.split(":")[1].toIntOrNull() ?: 1935
        } else {
            1935
        }
    }

    /**
     * Serializes sendFlvTag and sendMetadata; the negotiation writes in connect do not take it.
     */
    private val sendMutex = Mutex()

    companion object {
        private const val TAG = "RtmpClient"
    }
}
