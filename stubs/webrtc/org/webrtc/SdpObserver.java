// Stand-in for the WebRTC engine (org.webrtc), whose native library can't run here.
// Java, as in the engine: its implementers declare the description as nullable or not.
package org.webrtc;

/** Result of creating or applying a session description. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
