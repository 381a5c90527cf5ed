// Stand-in for the WebRTC engine (org.webrtc), whose native library can't run here: statistics
// reports as PeerConnection.getStats delivers them.
package org.webrtc

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
