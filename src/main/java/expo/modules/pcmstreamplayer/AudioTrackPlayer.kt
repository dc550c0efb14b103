/*
 * Streams raw PCM chunks to an Android AudioTrack through a producer/consumer queue. The write
 * method only enqueues each chunk. A background thread started by initialize polls the queue and
 * writes each chunk to the track. pause and resume set a flag the thread checks and also pause or
 * play the track, while finishStream stores a callback that runs once the queue stays empty.
 * initialize must run before write, and destroy interrupts the thread and releases the track; the
 * flags are plain fields shared by caller and playback threads.
 */
package expo.modules.pcmstreamplayer

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * AudioTrack 播放器
 * 使用 AudioTrack 进行 PCM 流式播放
 */
class AudioTrackPlayer(private val pcmFormat: PcmAudioFormat) {
  companion object {
    private const val TAG = "AudioTrackPlayer"
  }

  private var audioTrack: AudioTrack? = null
  /**
   * Run flag for the playback loop and gate for write: set only by initialize, cleared by stop,
   * destroy or the thread itself at stream end.
   */
  private var isPlaying = false
  private var isPaused = false
  /**
   * Built with no capacity, so its limit is Integer.MAX_VALUE and offer in write fails only at
   * that size.
   */
  private val pcmQueue = LinkedBlockingQueue<ByteArray>()
  private var playbackThread: Thread? = null
  private var onPlaybackCompleted: (() -> Unit)? = null
  private var isStreamEnded = false

  /**
   * 初始化 AudioTrack
   */
  fun initialize() {
    Log.d(TAG, "初始化 AudioTrack: $pcmFormat")

    // 计算缓冲区大小
    val channelConfig = if (pcmFormat.channels == 1) {
      AudioFormat.CHANNEL_OUT_MONO
    } else {
      AudioFormat.CHANNEL_OUT_STEREO
    }

    // Any depth other than 8 is configured as 16-bit, so 24 would be sent as ENCODING_PCM_16BIT.
    val audioFormat = when (pcmFormat.bitsPerSample) {
      8 -> AudioFormat.ENCODING_PCM_8BIT
      16 -> AudioFormat.ENCODING_PCM_16BIT
      else -> AudioFormat.ENCODING_PCM_16BIT
    }

    // 计算最小缓冲区大小，并乘以 2
    val minBufferSize = AudioTrack.getMinBufferSize(
      pcmFormat.sampleRate,
      channelConfig,
      audioFormat
    )
    // Twice the platform minimum, e.g. a reported minimum of 3528 bytes gives 7056.
    val bufferSize = minBufferSize * 2

    Log.d(TAG, "AudioTrack 缓冲区大小: $bufferSize bytes")

    // 创建 AudioTrack
    audioTrack = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build()
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(pcmFormat.sampleRate)
          .setChannelMask(channelConfig)
          .setEncoding(audioFormat)
          .build()
      )
      .setBufferSizeInBytes(bufferSize)
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()

    // 启动播放
    audioTrack?.play()
    isPlaying = true
    isPaused = false

    // 启动播放线程
    startPlaybackThread()

    Log.d(TAG, "AudioTrack 初始化成功")
  }

  /**
   * 启动播放线程
   */
  private fun startPlaybackThread() {
    playbackThread = thread(start = true, name = "PcmPlayback") {
      Log.d(TAG, "播放线程已启动")

      try {
        while (isPlaying) {
          if (isPaused) {
            // A 10 ms nap keeps the paused loop from spinning, and queued chunks stay in the queue
            // until resume.
            Thread.sleep(10)
            continue
          }

          // 从队列取出 PCM 数据
          val pcmData = pcmQueue.poll(100, TimeUnit.MILLISECONDS)

          if (pcmData != null) {
            // 写入 AudioTrack
            val written = audioTrack?.write(pcmData, 0, pcmData.size)
            if (written != null && written > 0) {
              Log.v(TAG, "已写入 $written bytes")
            } else {
              Log.w(TAG, "AudioTrack 写入失败: $written")
            }
          } else {
            // 队列为空，检查是否流结束
            if (isStreamEnded && pcmQueue.isEmpty()) {
              Log.d(TAG, "流播放完成，触发完成回调")
              // Runs on the playback thread, once a full poll finds the queue empty after
              // finishStream; the player turns idle before the callback, and the thread exits.
              isPlaying = false
              onPlaybackCompleted?.invoke()
              isStreamEnded = false
              onPlaybackCompleted = null
              break
            }
          }
        }
      } catch (e: InterruptedException) {
        Log.d(TAG, "播放线程被中断")
      } catch (e: Exception) {
        Log.e(TAG, "播放线程异常", e)
      } finally {
        Log.d(TAG, "播放线程已退出")
      }
    }
  }

  /**
   * 写入 PCM 数据
   */
  fun write(pcmData: ByteArray) {
    if (!isPlaying) {
      Log.w(TAG, "播放器未初始化，忽略数据")
      return
    }

    if (!pcmQueue.offer(pcmData)) {
      Log.w(TAG, "队列已满，数据被丢弃")
    } else {
      Log.v(TAG, "PCM 数据已加入队列: ${pcmData.size} bytes, 队列长度: ${pcmQueue.size}")
    }
  }

  /**
   * 暂停播放
   */
  fun pause() {
    Log.d(TAG, "暂停播放")
    isPaused = true
    audioTrack?.pause()
  }

  /**
   * 恢复播放
   */
  fun resume() {
    Log.d(TAG, "恢复播放")
    isPaused = false
    audioTrack?.play()
  }

  /**
   * 停止播放
   */
  fun stop() {
    Log.d(TAG, "停止播放")
    // Ends the playback loop; after this, write drops data until initialize runs again.
    isPlaying = false
    audioTrack?.stop()
    pcmQueue.clear()

    // 清理完成回调
    isStreamEnded = false
    onPlaybackCompleted = null
  }

  /**
   * 标记流结束，等待播放完成
   * @param onCompleted 播放完成后的回调
   */
  fun finishStream(onCompleted: () -> Unit) {
    Log.d(TAG, "标记流结束，等待播放完成")
    // The callback is stored first, so the playback thread never sees the end without it.
    onPlaybackCompleted = onCompleted
    isStreamEnded = true
  }

  /**
   * 销毁播放器
   */
  fun destroy() {
    Log.d(TAG, "销毁播放器")
    isPlaying = false
    // The interrupt wakes the thread from poll or sleep, and join waits up to one second before
    // the track is released.
    playbackThread?.interrupt()
    playbackThread?.join(1000)

    audioTrack?.stop()
    audioTrack?.release()
    audioTrack = null

    pcmQueue.clear()
  }

  /**
   * 获取当前状态
   */
  fun getState(): String {
    // isPlaying is checked first, so a player that was paused and then stopped reports idle.
    return when {
      !isPlaying -> "idle"
      isPaused -> "paused"
      else -> "playing"
    }
  }
}
