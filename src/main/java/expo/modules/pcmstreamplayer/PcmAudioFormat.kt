package expo.modules.pcmstreamplayer

/**
 * PCM 音频格式
 */
data class PcmAudioFormat(
  val sampleRate: Int,        // 采样率
  val channels: Int,           // 声道数 (1=单声道, 2=立体声)
  val bitsPerSample: Int       // 位深度
)
