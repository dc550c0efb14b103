// Stand-in for the RTC engine SDK (com.alivc.rtc), a media service that can't run here: the
// engine's notifications about remote users. Nothing here raises them by itself; a caller (the
// runner or a test) raises them on the object it reads from AliRtcEngine.getRtcEngineNotify().
package com.alivc.rtc;

/** Remote-user notifications; each method does nothing unless overridden. */
public abstract class AliRtcEngineNotify {

    /** A remote user came online. */
    public void onRemoteUserOnLineNotify(String uid, int elapsed) {
    }

    /** A remote user went offline. */
    public void onRemoteUserOffLineNotify(String uid, AliRtcEngine.AliRtcUserOfflineReason reason) {
    }

    /** The audio and video tracks a remote user now publishes. */
    public void onRemoteTrackAvailableNotify(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack,
            AliRtcEngine.AliRtcVideoTrack videoTrack) {
    }

    /** The first frame of a remote user's video track was drawn. */
    public void onFirstRemoteVideoFrameDrawn(String uid, AliRtcEngine.AliRtcVideoTrack videoTrack,
            int width, int height, int elapsed) {
    }

    /** A data-channel message from a remote user. */
    public void onDataChannelMessage(String uid, AliRtcEngine.AliRtcDataChannelMsg msg) {
    }

    /** A media extension message from a remote user. */
    public void onMediaExtensionMsgReceived(String uid, int payloadType, byte[] message) {
    }

    /** The join token's authorization expired. */
    public void onAuthInfoExpired() {
    }

    /** The service closed the session with a reason code. */
    public void onBye(int reason) {
    }
}
