package com.elrotix;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Plays audio using the MediaExtractor and MediaCodec classes and writes
 * the decoded data to an AudioTrack. The parameters for the audio output
 * are obtained from the MediaExtractor's track format.
 *
 */
public class MyPlayer implements Runnable {
    /**
     * Both values are in microseconds, as given by MediaExtractor. The getters return
     * milliseconds: 90,000,000 µs becomes 90,000.
     */
    private long position, duration;
    private String dataSource;
    private volatile PlayerState state = PlayerState.STOPPED;
    private long onStartSeekTo = 0;
    private volatile boolean keepPlaying = false;
    private Thread thread;
    private MediaExtractor mediaExtractor;
    private MediaCodec mediaCodec;
    private AudioTrack audioTrack;
    private Events eventListener;
    /**
     * Created on the constructing thread. onError posts to that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * player state
     */

    public enum PlayerState {
        STOPPED, PLAYING, PAUSED
    }

    /**
     * player events
     */

    public interface Events {
        void onStart(int position);
        void onPositionUpdate(int position, int duration);
        void onPlaybackCompleted();
        void onPlay();
        void onError(String message);
    }

    /**
     * constructor
     */

    public MyPlayer() {
        reset();
    }

    public int getCurrentPosition() {
        return (int) (position / 1000);
    }

    public int getDuration() {
        return (int) (duration / 1000);
    }

    public void setEventsListener(Events eventListener) {
        this.eventListener = eventListener;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * reports the error to the listener on the handler's thread
     */

    private void onError(final String msg) {
        if (eventListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onError(msg);
                }
            });
        }
    }

    public void stop() {
        // Clears the flag and wakes a paused loop, which then ends without writing more, and
        // run() resets everything. Waits for that, unless called from the playback thread.
        this.keepPlaying = false;
        Thread playbackThread = thread;
        if ((playbackThread != null) && (playbackThread != Thread.currentThread())) {
            playbackThread.interrupt();
            try {
                playbackThread.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    public void seek(long position){
        // Time is in microseconds. SEEK_TO_CLOSEST_SYNC may land on a nearby sync sample rather
        // than the exact time.
        if(mediaExtractor != null)
            mediaExtractor.seekTo(position, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    public void pause(){
        // The playback loop blocks in wait() at the top of its next iteration.
        state = PlayerState.PAUSED;
    }

    /**
     * starts playback on a new thread when stopped, or resumes it when paused
     */

    public synchronized void play(int position) {
        // playback() holds this monitor except while in wait(), so this call blocks until the loop
        // is paused or has finished.
        if (dataSource == null) {
            return;
        }

        if (state == PlayerState.STOPPED) {
            keepPlaying = true;
            state = PlayerState.PLAYING;
            // Milliseconds are converted to microseconds for the seek in setup().
            onStartSeekTo = position * 1000L;
            thread = new Thread(this);
            thread.start();
        }
        else if (state == PlayerState.PAUSED) {
            state = PlayerState.PLAYING;
            notify();
        }
    }

    @Override
    public void run() {
        if (setup()) {
            playback();
        }
        // Runs even when setup fails. The state returns to STOPPED and dataSource is cleared, so
        // setDataSource is needed before the next play.
        reset();
    }

    /**
     * prepare audio for playback
     */

    private boolean setup() {
        // Applies to this decoding thread only.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        /* instantiate and setup the media extractor and format */

        mediaExtractor = new MediaExtractor();

        try {
            mediaExtractor.setDataSource(dataSource);
        }
        catch (IOException e) {
            e.printStackTrace();
            onError(e.toString());
            return false;
        }

        // Track 0 is taken as the audio track. Its format supplies the rate, channel count and
        // duration in microseconds.
        MediaFormat format = mediaExtractor.getTrackFormat(0);
        String mime = format.getString(MediaFormat.KEY_MIME);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        duration = format.getLong(MediaFormat.KEY_DURATION);

        /* create the actual decoder, using the mime to select appropriately */

        mediaCodec = null;

        try {
            mediaCodec = MediaCodec.createDecoderByType(mime);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        /* check we have a valid codec instance */

        if (mediaCodec == null) {
            onError("MediaCodec is null.");
            return false;
        }

        mediaCodec.configure(format, null, null, 0);
        mediaCodec.start();

        /* get channel config and determine min buffer size */

        int channelConfiguration = channels > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // The decoder's output is assumed to be 16-bit PCM.
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);

        audioTrack.play();
        // The track must be selected before seeking or reading sample data.
        mediaExtractor.selectTrack(0);

        // seek to the requested start position
        if (onStartSeekTo >= 0)
        {
              seek(onStartSeekTo);
              onStartSeekTo = 0;
        }

        return true;
    }

    /**
     * cleanup
     */

    private void reset() {
        Utilities.log("resetting MyPlayer");

        state = PlayerState.STOPPED;

        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }

        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }

        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }

        dataSource = null;
        position = 0;
        duration = 0;
    }

    /**
     * decode the file and write the decoded data to the audio track
     */

    private synchronized void playback() {
        byte[] bData;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] inputBufers = mediaCodec.getInputBuffers();
        ByteBuffer[] outputBufers = mediaCodec.getOutputBuffers();

        while (keepPlaying) {
            /* pause implementation */

            if (state == PlayerState.PAUSED) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!keepPlaying) {
                    break;
                }
            }

            /* here we feed the original data into the decoder using the MediaExtractor */

            int index = mediaCodec.dequeueInputBuffer(50000);

            // No free input buffer within 50 ms ends playback without a completion event.
            if (index < 0) {
                break;
            }

            ByteBuffer buffer = inputBufers[index];
            int size = mediaExtractor.readSampleData(buffer, 0);
            int flag;

            if (size < 0) {
                size = 0;
                flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }
            else {
                long time = mediaExtractor.getSampleTime();
                // True when the whole-second value changes: 1,999,000 µs to 2,000,000 µs gives 1
                // then 2. The listener is called on this playback thread.
                boolean seconds = ((time / 1000) / 1000) - ((position / 1000) / 1000) != 0;
                position = time;

                if (eventListener != null && seconds) {
                    eventListener.onPositionUpdate(getCurrentPosition(), getDuration());
                }
                flag = 0;
            }

            // End of stream is queued as an empty buffer.
            mediaCodec.queueInputBuffer(index, 0, size, position, flag);

            // After the last sample advance fails, and the next read queues the end of stream.
            if (flag != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                mediaExtractor.advance();
            }

            /* here we receive the transformed data as an output buffer */

            index = mediaCodec.dequeueOutputBuffer(bufferInfo, 50000);

            if (index >= 0) {
                ByteBuffer outBuffer = outputBufers[index];

                int decodedSize = bufferInfo.size;
                // Copies exactly bufferInfo.size bytes of decoded PCM.
                bData = new byte[decodedSize];
                outBuffer.get(bData);

                if (decodedSize > 0) {
                    audioTrack.write(bData, 0, decodedSize);
                }

                ((Buffer) outBuffer).clear();
                // The buffer must be returned, or the decoder runs out of output buffers.
                mediaCodec.releaseOutputBuffer(index, false);
            }
            else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBufers = mediaCodec.getOutputBuffers();
            }
            else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Utilities.log("output format has changed to " + mediaCodec.getOutputFormat());
            }
            else
            {
            	Utilities.log("mediaCodec.dequeueOutputBuffer returned "+index);
            }

            /* stop once the end of the stream has been queued */

            if (flag == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                if (eventListener != null) {
                    // Called on the playback thread, not through the handler.
                    eventListener.onPlaybackCompleted();
                }

                break;
            }
        }
    }
}
