// Stand-in for the RTC engine SDK (com.alivc.rtc), a media service that can't run here: the
// engine's event listener. The stand-in engine calls onJoinChannelResult and onLeaveChannelResult;
// a caller (the runner or a test) may raise the others on the listener it reads from the engine.
package com.alivc.rtc;

/** Engine events; each method does nothing unless overridden. */
public abstract class AliRtcEngineEventListener {

    /** An engine error with its code and message. */
    public void onOccurError(int error, String message) {
    }

    /** A remote user's video subscription moved from one state to another. */
    public void onVideoSubscribeStateChanged(String uid, AliRtcEngine.AliRtcSubscribeState oldState,
            AliRtcEngine.AliRtcSubscribeState newState, int elapseSinceLastState, String channel) {
    }

    /** The local audio publication moved from one state to another. */
    public void onAudioPublishStateChanged(AliRtcEngine.AliRtcPublishState oldState,
            AliRtcEngine.AliRtcPublishState newState, int elapseSinceLastState, String channel) {
    }

    /** The connection to the media service changed. */
    public void onConnectionStatusChange(AliRtcEngine.AliRtcConnectionStatus status,
            AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {
    }

    /** The answer to joinChannel: 0 when joined, with the channel and the user id. */
    public void onJoinChannelResult(int result, String channel, String userId, int elapsed) {
    }

    /** The answer to leaveChannel: 0 when left. */
    public void onLeaveChannelResult(int result, AliRtcEngine.AliRtcStats stats) {
    }

    /** A user's uplink and downlink quality changed. */
    public void onNetworkQualityChanged(String uid, AliRtcEngine.AliRtcNetworkQuality up,
            AliRtcEngine.AliRtcNetworkQuality down) {
    }
}
