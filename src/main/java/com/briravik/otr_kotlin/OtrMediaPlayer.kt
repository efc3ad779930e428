/*
 * Decodes the first track of an audio file with MediaExtractor and MediaCodec and streams the PCM
 * output into an AudioTrack on a background thread. start builds the extractor, decoder and track,
 * marks the player PAUSED and calls play, which spawns a thread running playbackLoop. pause only
 * sets the volatile exitPlaybackLoop flag, which the loop checks once per iteration before pausing
 * the track. Audio focus is requested when the loop begins and abandoned whenever it returns, and
 * focus changes call pause or play.
 */
package com.briravik.otr_kotlin

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import java.nio.ByteBuffer

class OtrMediaPlayer(context: Context, listener:OtrMediaPlayerListener?) : AudioManager.OnAudioFocusChangeListener {

    val context:Context
    var listener:OtrMediaPlayerListener?
    lateinit var audioManager: AudioManager
    lateinit var focusRequest: AudioFocusRequestCompat
    var mediaCodec: MediaCodec? = null
    var mediaExtractor: MediaExtractor? = null
    var audioTrack: AudioTrack? = null
    /**
     * Starts true because no loop is running yet; playbackLoop clears it once the track is
     * playing, and pause sets it from any thread, so it is volatile for the loop to see the
     * change.
     */
    @Volatile var exitPlaybackLoop = true
    var playerState: OtrPlayerState = OtrPlayerState.IDLE
    /**
     * Stays -1 until start reads KEY_DURATION from the track format.
     */
    var duration:Long = -1 // microseconds
    /**
     * Set from the extractor's sampleTime for each sample queued, so it runs ahead of what is
     * audible by whatever the decoder and AudioTrack still hold.
     */
    var currentPosition:Long = 0 // microseconds

    init {
        this.context = context
        this.listener = listener
        initializeAudioFocus(context)
    }

    interface OtrMediaPlayerListener {
        fun onPlaybackCompleted()
        fun onError()
        fun onPlayerStateChanged(newState:OtrPlayerState)
    }

    enum class OtrPlayerState { IDLE, PLAYING, PAUSED, ERROR }

    /**
     * SEEK_TO_CLOSEST_SYNC moves to the sync sample nearest usec, before or after it; the advance
     * then skips that sample, so reading resumes one sample past the sync point.
     */
    fun seekTo(usec:Long) { // usec - microseconds
        mediaExtractor?.seekTo(usec, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        mediaExtractor?.advance()
        log("in OtrMediaPlayer.seekTo ${usec}")
    }

    /**
     * Runs on the caller's thread or the playback thread, so listener callbacks may arrive off the
     * main thread.
     */
    fun updatePlayerState(newState: OtrPlayerState) {
        playerState = newState
        listener?.onPlayerStateChanged(newState)
    }

    /**
     * Acts only from PAUSED with extractor, codec and track all present; otherwise the call does
     * nothing.
     */
    fun play() {
        if (playerState == OtrPlayerState.PAUSED) {
            if (audioTrack != null && mediaExtractor != null && mediaCodec != null) {
                Thread { playbackLoop() }.start()
            }
        }
    }

    fun pause() {
        exitPlaybackLoop = true
    }

    /**
     * The codec is flushed and stopped before release, and the track flushed and stopped before
     * release; the state ends IDLE whatever it was before.
     */
    fun reset() {
        pause()
        mediaCodec?.flush()
        mediaCodec?.stop()
        mediaCodec?.release()
        mediaCodec = null

        mediaExtractor?.release()
        mediaExtractor = null

        audioTrack?.flush()
        audioTrack?.stop()
        audioTrack?.release()
        audioTrack = null
        updatePlayerState(OtrPlayerState.IDLE)
    }

    /**
     * Returns false when the call was taken as a pause of current playback, and true when a file
     * was loaded.
     */
    fun start(mp3Filepath: String): Boolean { // starts or pauses playback
        if (playerState == OtrPlayerState.PLAYING) {
            pause()
            return false
        }

        reset()
        mediaExtractor = MediaExtractor()
        mediaExtractor!!.apply {
            this.setDataSource(mp3Filepath)
            // Only track 0 is read, both for the decoder format and for the audio parameters
            // below.
            val mediaFormat = getTrackFormat(0)
            val mimeType = mediaFormat.getString(MediaFormat.KEY_MIME)
            log("mime type is ${mimeType}")
            mediaCodec = MediaCodec.createDecoderByType(mimeType!!)
            if (mediaCodec != null) {

                mediaCodec!!.apply {

                    configure(mediaFormat, null, null, 0)
                    start()
                    // Resolves to the extractor's selectTrack, since MediaCodec has no such
                    // method, so the extractor reads from track 0.
                    selectTrack(0)
                } // end mediaCodec.apply

                val format = mediaExtractor!!.getTrackFormat(0)
                val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                val channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                currentPosition = 0
                duration = format.getLong(MediaFormat.KEY_DURATION) // microseconds

                // Any channel count other than 1 is played as stereo.
                val channelConfig = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
                log("sampleRate: ${sampleRate} channelCount=${channelCount} duration: ${duration.toInt()}")
                val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
                audioTrack = AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM
                )
                // Set directly rather than through updatePlayerState, so the listener is not told
                // of this step, but play's PAUSED check passes.
                playerState = OtrPlayerState.PAUSED
                play() // start playback in a new thread
            } else {
                updatePlayerState(OtrPlayerState.ERROR)
            }



        } // end mediaExtractor.apply

        return true
    }

    /**
     * Each pass feeds one compressed sample to the decoder and drains at most one decoded buffer,
     * waiting up to one second for each.
     */
    fun playbackLoop() {
        requestAudioFocus()
        audioTrack!!.play()
        updatePlayerState(OtrPlayerState.PLAYING)
        exitPlaybackLoop = false
        log("entering playback loop")
        while (!exitPlaybackLoop) {
            if (mediaCodec == null) break
            val inBufferId = mediaCodec!!.dequeueInputBuffer(1_000_000L) // microseconds
            val outBufferId: Int
            var inputSize: Int = 0
            var outputBufferSize: Int
            // A one-second timeout with no free input buffer is handled the same as the end of the
            // file.
            if (inBufferId < 0) { // end of buffers
                listener?.onPlaybackCompleted()
                updatePlayerState(OtrPlayerState.IDLE)
                abandonAudioFocus()
                return
            }
            val inputBuffer = mediaCodec!!.getInputBuffer(inBufferId)
            inputSize = mediaExtractor!!.readSampleData(inputBuffer!!, 0)
            // readSampleData returns a negative size when no samples remain; the track is left
            // unpaused and the state goes to IDLE, so play will not resume it.
            if (inputSize < 0) { // end of buffers
                listener?.onPlaybackCompleted()
                updatePlayerState(OtrPlayerState.IDLE)
                abandonAudioFocus()
                return
            }
            currentPosition = mediaExtractor!!.sampleTime

            mediaCodec!!.queueInputBuffer(inBufferId, 0, inputSize, currentPosition, 0)
            mediaExtractor!!.advance()

            val outInfo = MediaCodec.BufferInfo()
            outBufferId = mediaCodec!!.dequeueOutputBuffer(outInfo, 1_000_000)
            // Negative ids, such as a timeout or a format change, are skipped and the loop feeds
            // the next sample.
            if (outBufferId >= 0) {
                outputBufferSize = outInfo.size
                val bufferBytes = ByteArray(outputBufferSize)
                val outBuffer: ByteBuffer = mediaCodec!!.getOutputBuffer(outBufferId)!!
                outBuffer.get(bufferBytes)
                outBuffer.clear()
                if (outputBufferSize > 0) {
                    // In stream mode this write waits while the track's buffer is full, which
                    // paces the loop to playback speed.
                    audioTrack!!.write(bufferBytes, 0, outputBufferSize)
                }
                mediaCodec!!.releaseOutputBuffer(outBufferId, false)
            }
        } // end while (!exitPlaybackLoop)
        audioTrack!!.pause()
        // Only a PLAYING state becomes PAUSED, so an IDLE set by reset while the loop was
        // finishing is kept.
        if (playerState == OtrPlayerState.PLAYING) {
            updatePlayerState(OtrPlayerState.PAUSED)
        }
        log("exiting playback loop")
        abandonAudioFocus()
    }

    fun initializeAudioFocus(context:Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val playbackAttributes : AudioAttributesCompat? = AudioAttributesCompat.Builder()
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
            .build()
        focusRequest = AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(playbackAttributes ?: return)
            .setWillPauseWhenDucked(false)
            .setOnAudioFocusChangeListener(this)
            .build()
    }

    fun requestAudioFocus() {
        AudioManagerCompat.requestAudioFocus(audioManager, focusRequest)
    }

    fun abandonAudioFocus() {
        AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest)
    }

    /**
     * Loss and ducking events pause playback; gain events call play, which resumes only from
     * PAUSED.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        log("TODO - in onAudioFocusChange: focusChange=${focusChange}")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                log("calling pause from onAudioFocusChange")
                pause()
            }
            AudioManager.AUDIOFOCUS_GAIN,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> {
                log("calling play from onAudioFocusChange")
                play()
            }
            AudioManager.AUDIOFOCUS_NONE -> // this should not happen
                log("ignoring focusChange ${focusChange}")
        }
    }

}
