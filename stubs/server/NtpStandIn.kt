// Stands in for the NTP servers NtpSyncManager asks (pool.ntp.org, time.cloudflare.com,
// time.apple.com), which the test JVM resolves to 127.0.0.1 through stubs/hosts: answers NTP
// requests on UDP 127.0.0.1:123 from this machine's clock, [offsetMs] apart from it.
package stubs

import org.apache.commons.net.ntp.NtpV3Impl
import org.apache.commons.net.ntp.NtpV3Packet
import org.apache.commons.net.ntp.TimeStamp
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class NtpStandIn(private val offsetMs: Long = 0) : Closeable {
    private val socket = DatagramSocket(123, InetAddress.getByName("127.0.0.1"))

    init {
        thread(isDaemon = true, name = "ntp-stand-in") {
            while (true) {
                val request = DatagramPacket(ByteArray(48), 48)
                try { socket.receive(request) } catch (e: IOException) { break } // closed
                val received = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs)
                val query = NtpV3Impl().apply { datagramPacket = request }
                val reply = NtpV3Impl().apply {
                    mode = NtpV3Packet.MODE_SERVER
                    version = query.version
                    stratum = 1
                    referenceId = 0x4c4f434c // "LOCL": this machine's own clock
                    originateTimeStamp = query.transmitTimeStamp
                    setReferenceTime(received)
                    receiveTimeStamp = received
                    setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs))
                }
                try { socket.send(reply.datagramPacket.apply { socketAddress = request.socketAddress }) } catch (e: IOException) { break }
            }
        }
    }

    override fun close() = socket.close()
}
