// Stand-in for the RTC engine SDK (com.alivc.rtc.AliRtcEngine), a real-time audio/video media
// service and capture device that can't run here. It is not the engine: it keeps what it is told
// (profile, role, publishing, parameters, subscriptions, capture, mute, volume indication, remote
// view bindings) in public fields so tests and the runner can see it, answers joinChannel and
// leaveChannel through the event listener it was given, gives a plain TextureView to render into,
// and hands out the listeners it was given so a caller can raise the remote-user callbacks.
package com.alivc.rtc;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The process's engine, from getInstance until destroy. */
public class AliRtcEngine {

    /** Channel profiles. */
    public enum AliRTCSdkChannelProfile { AliRTCSdkCommunication, AliRTCSdkInteractiveLive }

    /** Client roles in an interactive live channel. */
    public enum AliRTCSdkClientRole { AliRTCSdkInteractive, AliRTCSdkLive }

    /** Video tracks of a user. */
    public enum AliRtcVideoTrack { AliRtcVideoTrackNo, AliRtcVideoTrackCamera, AliRtcVideoTrackScreen, AliRtcVideoTrackBoth }

    /** How the local microphone is muted. */
    public enum AliRtcMuteLocalAudioMode { AliRtcMuteAudioModeDefault }

    /** How a video is fitted into its view. */
    public enum AliRtcRenderMode { AliRtcRenderModeAuto, AliRtcRenderModeStretch, AliRtcRenderModeFill, AliRtcRenderModeClip }

    /** Whether a rendered video is mirrored. */
    public enum AliRtcRenderMirrorMode { AliRtcRenderMirrorModeAllEnabled, AliRtcRenderMirrorModeAllDisable }

    // The types below are only passed through the callbacks that a caller raises.

    /** Subscription states. */
    public enum AliRtcSubscribeState { }

    /** Publication states. */
    public enum AliRtcPublishState { }

    /** Connection states. */
    public enum AliRtcConnectionStatus { }

    /** Reasons of a connection change. */
    public enum AliRtcConnectionStatusChangeReason { }

    /** Network quality grades. */
    public enum AliRtcNetworkQuality { }

    /** Reasons a remote user went offline. */
    public enum AliRtcUserOfflineReason { }

    /** Audio tracks of a user. */
    public enum AliRtcAudioTrack { }

    /** Where and how one user's video track is drawn. */
    public static class AliRtcVideoCanvas {
        public View view;
        public AliRtcRenderMode renderMode;
        public AliRtcRenderMirrorMode mirrorMode;
    }

    /** One user's volume in a volume report. */
    public static class AliRtcAudioVolume {
        public String mUserId;
        public int mVolume;
        /** 1 while the user speaks. */
        public int mSpeechstate;
    }

    /** A data-channel message. */
    public static class AliRtcDataChannelMsg {
        public byte[] data;
    }

    /** Statistics of a session, given when leaving a channel. */
    public static class AliRtcStats {
    }

    /** Receives volume reports and the active speaker; each method does nothing unless overridden. */
    public abstract static class AliRtcAudioVolumeObserver {
        public void onAudioVolume(List<AliRtcAudioVolume> list, int totalVolume) {
        }

        public void onActiveSpeaker(String userId) {
        }
    }

    private static AliRtcEngine instance;

    // What the engine was told.
    public final Context context;
    public volatile AliRTCSdkChannelProfile channelProfile;
    public volatile AliRTCSdkClientRole clientRole;
    public volatile boolean publishLocalAudio;
    public volatile boolean publishLocalVideo;
    public final List<String> parameters = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean defaultSubscribeAllRemoteAudio;
    public volatile boolean defaultSubscribeAllRemoteVideo;
    public volatile boolean subscribeAllRemoteAudio;
    public volatile boolean subscribeAllRemoteVideo;
    /** Remote video subscriptions by "uid/track", true when subscribed. */
    public final Map<String, Boolean> remoteVideoSubscriptions = new ConcurrentHashMap<>();
    public volatile boolean audioCaptureStarted;
    public volatile boolean localMicMuted;
    /** Volume indication interval, smoothing and speech-report setting; interval 0 until enabled. */
    public volatile int volumeIndicationInterval;
    public volatile int volumeIndicationSmooth;
    public volatile int volumeIndicationReportVad;
    /** The channel and user of the current join, null when not in a channel. */
    public volatile String channel;
    public volatile String userId;
    /** Remote views bound by setRemoteViewConfig, by "uid/track". */
    public final Map<String, AliRtcVideoCanvas> remoteViews = new ConcurrentHashMap<>();
    public volatile boolean destroyed;

    private volatile AliRtcEngineEventListener eventListener;
    private volatile AliRtcEngineNotify engineNotify;
    private volatile AliRtcAudioVolumeObserver audioVolumeObserver;

    private AliRtcEngine(Context context) {
        this.context = context;
    }

    /** Gives the process's engine, creating it on the first call and after destroy. */
    public static synchronized AliRtcEngine getInstance(Context context) {
        if (instance == null) {
            instance = new AliRtcEngine(context);
        }
        return instance;
    }

    public int setChannelProfile(AliRTCSdkChannelProfile profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(AliRTCSdkClientRole role) {
        clientRole = role;
        return 0;
    }

    public int publishLocalAudioStream(boolean enable) {
        publishLocalAudio = enable;
        return 0;
    }

    public int publishLocalVideoStream(boolean enable) {
        publishLocalVideo = enable;
        return 0;
    }

    /** Keeps a JSON parameter string; one that is not a JSON object gives -1. */
    public int setParameter(String parameter) {
        try {
            new JSONObject(parameter);
        } catch (Exception e) {
            return -1;
        }
        parameters.add(parameter);
        return 0;
    }

    public int setDefaultSubscribeAllRemoteAudioStreams(boolean subscribe) {
        defaultSubscribeAllRemoteAudio = subscribe;
        return 0;
    }

    public int setDefaultSubscribeAllRemoteVideoStreams(boolean subscribe) {
        defaultSubscribeAllRemoteVideo = subscribe;
        return 0;
    }

    public int subscribeAllRemoteAudioStreams(boolean subscribe) {
        subscribeAllRemoteAudio = subscribe;
        return 0;
    }

    public int subscribeAllRemoteVideoStreams(boolean subscribe) {
        subscribeAllRemoteVideo = subscribe;
        return 0;
    }

    public int subscribeRemoteVideoStream(String uid, AliRtcVideoTrack track, boolean subscribe) {
        remoteVideoSubscriptions.put(uid + "/" + track.name(), subscribe);
        return 0;
    }

    /**
     * Joins with a token that carries the channel and the user: Base64 of a JSON object holding
     * "channelId" and "userId" (a channelId or userId given here takes their place). Answers
     * through the event listener with result 0. Throws IllegalArgumentException for a token it
     * can't read.
     */
    public int joinChannel(String token, String channelId, String userId, String userName) {
        long start = System.currentTimeMillis();
        JSONObject claims;
        try {
            // The stub reads the channel and user from the token itself; nothing checks a
            // signature or expiry, which the real service does when it admits the join.
            claims = new JSONObject(new String(Base64.getDecoder().decode(token.trim()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable join token", e);
        }
        this.channel = channelId != null ? channelId : claims.optString("channelId");
        this.userId = userId != null ? userId : claims.optString("userId");
        AliRtcEngineEventListener listener = eventListener;
        if (listener != null) {
            // The result is raised on the calling thread before joinChannel returns, unlike the
            // real engine, which answers later once the media service replies; elapsed here is
            // only the time spent decoding the token.
            listener.onJoinChannelResult(0, this.channel, this.userId, (int) (System.currentTimeMillis() - start));
        }
        return 0;
    }

    /** Leaves the current channel and answers through the event listener; not in a channel, does nothing. */
    public int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        channel = null;
        userId = null;
        AliRtcEngineEventListener listener = eventListener;
        if (listener != null) {
            // Raised on the calling thread before leaveChannel returns, with empty stats, unlike
            // the real engine, which answers asynchronously after leaving the service.
            listener.onLeaveChannelResult(0, new AliRtcStats());
        }
        return 0;
    }

    public int startAudioCapture() {
        audioCaptureStarted = true;
        return 0;
    }

    public int stopAudioCapture() {
        audioCaptureStarted = false;
        return 0;
    }

    public int muteLocalMic(boolean mute, AliRtcMuteLocalAudioMode mode) {
        // The mode is ignored and only the flag is kept; no microphone is touched.
        localMicMuted = mute;
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, int reportVad) {
        // Only recorded: nothing here ever calls the volume observer, unlike the real engine,
        // which reports volumes at each interval once enabled; a caller has to raise those
        // callbacks itself.
        volumeIndicationInterval = interval;
        volumeIndicationSmooth = smooth;
        volumeIndicationReportVad = reportVad;
        return 0;
    }

    public int registerAudioVolumeObserver(AliRtcAudioVolumeObserver observer) {
        audioVolumeObserver = observer;
        return 0;
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        eventListener = listener;
    }

    public void setRtcEngineNotify(AliRtcEngineNotify notify) {
        engineNotify = notify;
    }

    /** The listeners as given, for a caller that raises callbacks. */
    public AliRtcEngineEventListener getRtcEngineEventListener() {
        return eventListener;
    }

    public AliRtcEngineNotify getRtcEngineNotify() {
        return engineNotify;
    }

    public AliRtcAudioVolumeObserver getAudioVolumeObserver() {
        return audioVolumeObserver;
    }

    /** A plain view the remote video would be drawn into. */
    public TextureView createRenderTextureView(Context context) {
        return new TextureView(context);
    }

    /** Binds a remote user's track to the canvas, or unbinds it when canvas is null. */
    public int setRemoteViewConfig(AliRtcVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        String key = uid + "/" + track.name();
        if (canvas == null) {
            remoteViews.remove(key);
        } else {
            remoteViews.put(key, canvas);
        }
        return 0;
    }

    /** Frees the engine; the next getInstance makes a new one. Runs the observer when given. */
    public void destroy(Runnable onDestroyed) {
        synchronized (AliRtcEngine.class) {
            if (instance == this) {
                instance = null;
            }
        }
        destroyed = true;
        eventListener = null;
        engineNotify = null;
        audioVolumeObserver = null;
        if (onDestroyed != null) {
            onDestroyed.run();
        }
    }
}
