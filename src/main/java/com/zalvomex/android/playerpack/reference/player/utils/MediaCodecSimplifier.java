/*
 * Wraps an Android MediaCodec video decoder that renders to a Surface, with the public methods
 * that touch decoder state synchronized on the instance. The lifecycle runs create() to build the
 * MediaFormat, then setSurface() or start() to build, configure and start the decoder. decode()
 * feeds input and checkOutputBuffer() polls output; the indices it returns are later rendered or
 * dropped with renderOutputBuffer(), or copied out with getOutputBuffer(). A negative decode
 * timeout selects a drain mode, and crossing between modes recreates the decoder through
 * setSurface().
 */
package com.zalvomex.android.playerpack.reference.player.utils;

import com.zenritec.rave.ife.logging.Logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Provides simplified interface of MediaCodec functionality with ThreadSafety.
 */

public class MediaCodecSimplifier {
    /**
     * Reads the music stream's output latency by reflection: it gets the application context via
     * AppGlobals, then calls AudioManager.getOutputLatency(int). Any failure along the way is
     * logged and leaves the result at 0.
     */
    private static int initAudioLatency() {
        int audioLatency = 0;
        try {
            AudioManager am;
            Class ag = Class.forName("android.app.AppGlobals");
            Method getiA = ag.getDeclaredMethod("getInitialApplication");
            Context ctx = (Context) getiA.invoke(null);
            am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            Method method = am.getClass().getMethod("getOutputLatency", int.class);
            audioLatency = (Integer) method.invoke(am, AudioManager.STREAM_MUSIC);
        } catch (Exception ex) {
            Logger.log("Can't find audio latency value (use default audio latency " + audioLatency + ")");
        }
        return audioLatency;
    }

    /**
     * Computed once when the class loads and shared by all instances.
     */
    private static final int AUDIO_LATENCY = initAudioLatency();

    /**
     * Estimates KEY_MAX_INPUT_SIZE for one compressed frame. The default is a raw 4:2:0 frame,
     * width*height*3/2. For AVC it instead allows 192 bytes per 16x16 macroblock, rounded up:
     * 1920x1080 gives 120*68*192 = 1,566,720 rather than 3,110,400.
     */
    private int getMaxInputSize(int width, int height, String mime) {
        int maxSize = width * height * 3 / 2;
        if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC))
            maxSize = ((width+15)/16)*((height+15)/16) * 192;
        return maxSize;
    }

    private MediaFormat m_Format = null;
    private MediaFormat m_OutputFormat;
    private MediaCodec m_Decoder;
    private ByteBuffer[] m_inputBuffers;
    private ByteBuffer[] m_outputBuffers;
    private BufferInfo m_bufferInfo;
    /**
     * Output indices reported by checkOutputBuffer() and not yet released by renderOutputBuffer().
     * It is cleared whenever decode() flushes or recreates the decoder.
     */
    private Queue<Integer> mAvailableOutputBuffers;
    private boolean m_isAdaptivePlayback = false;
    private Surface m_Surface = null;
    /**
     * Set once a zero-length end-of-stream buffer is queued; a flush or start() resets it.
     */
    private boolean m_isEOS = false;
    /**
     * True when the previous decode() call used a negative timeout (drain mode).
     */
    private boolean m_forceOutput = false;

    /**
     * Returns a dequeued output index, one of MediaCodec's negative INFO_ codes, or -1 without a
     * decoder. Only a real index writes width, height and presentation time in microseconds to
     * slots 0, 1 and 2, so the array needs at least three elements.
     */
    public synchronized int checkOutputBuffer(long[] outDisplayDimensionAndPTS, long timeoutUsec) {
        if (m_Decoder == null)
            return -1;

        int outputBufferIndex = m_Decoder.dequeueOutputBuffer(m_bufferInfo, timeoutUsec);
        switch (outputBufferIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Logger.log("INFO_OUTPUT_BUFFERS_CHANGED");
                m_outputBuffers = m_Decoder.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                m_OutputFormat = m_Decoder.getOutputFormat();
                Logger.log("INFO_OUTPUT_FORMAT_CHANGED " + m_Decoder.getOutputFormat());
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                // In drain mode, an empty poll stops, releases and recreates the decoder through
                // setSurface(); the mode flag stays set.
                if (m_forceOutput) {
                    setSurface(m_Surface);
                }
                break;
            default:
                // These come from the last reported output format, so a format-changed result must
                // arrive before the first real index.
                int width =  m_OutputFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = m_OutputFormat.getInteger(MediaFormat.KEY_HEIGHT);

                // Keeps each index in the queue once, even if it is reported again.
                if (!mAvailableOutputBuffers.contains(outputBufferIndex)) {
         	   mAvailableOutputBuffers.add(outputBufferIndex);
                }

         	outDisplayDimensionAndPTS[0] = width;
         	outDisplayDimensionAndPTS[1] = height;
         	outDisplayDimensionAndPTS[2] = m_bufferInfo.presentationTimeUs;
            break;
        }
        if ((m_bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            Logger.log("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
        return outputBufferIndex;
    }

    /**
     * Only edits the stored format, so create() must run first; the new size reaches the decoder
     * at the next start().
     */
    public synchronized void configure(int streamWidth, int streamHeight) {
        m_Format.setInteger(MediaFormat.KEY_HEIGHT, streamHeight);
        m_Format.setInteger(MediaFormat.KEY_WIDTH, streamWidth);
    }

    /**
     * Builds the format only; no decoder exists until start() runs with a surface. sps_pps becomes
     * csd-0 and vps csd-1, each only when non-null.
     */
    public synchronized void create(String mime, int bitrate, long duration, ByteBuffer sps_pps, ByteBuffer vps, int streamWidth, int streamHeight) {
        Logger.log("MediaCodecSimplifier.create()");

        m_Format = new MediaFormat();
        m_Format.setInteger(MediaFormat.KEY_HEIGHT, streamHeight);
        m_Format.setInteger(MediaFormat.KEY_WIDTH, streamWidth);
        m_Format.setString(MediaFormat.KEY_MIME, mime);
        m_Format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, getMaxInputSize(streamWidth, streamHeight, mime));
        if (sps_pps!=null) {
            m_Format.setByteBuffer("csd-0", sps_pps);
        }
        if (vps!=null) {
            m_Format.setByteBuffer("csd-1", vps);
        }
    }

    /**
     * Returns the input index used, a negative MediaCodec code on timeout, or -1 without a
     * decoder. A negative timeoutUs waits without limit and selects drain mode.
     */
    public synchronized int decode(ByteBuffer byteBuffer, long pts, long timeoutUs) {
        int index = -1;
        if (m_Decoder == null)
            return index;

        // Entering or leaving drain mode recreates the decoder, staying in drain mode flushes it,
        // and staying in normal mode does neither. For example, after a call with -1, a call with
        // 10000 recreates the decoder. Every reset refetches the buffer arrays and drops tracked
        // output indices.
        if ((timeoutUs >= 0 && m_forceOutput) || (timeoutUs < 0 && !m_forceOutput)) {
            setSurface(m_Surface);
            m_inputBuffers = m_Decoder.getInputBuffers();
            m_outputBuffers = m_Decoder.getOutputBuffers();
            mAvailableOutputBuffers.clear();
        }
        else if (timeoutUs < 0) {
            m_Decoder.flush();
            m_isEOS = false;
            m_inputBuffers = m_Decoder.getInputBuffers();
            m_outputBuffers = m_Decoder.getOutputBuffers();
            mAvailableOutputBuffers.clear();
        }
        // Updated only after the check, which compares this timeout with the previous call's mode.
        m_forceOutput = timeoutUs < 0;

        index = m_Decoder.dequeueInputBuffer(timeoutUs);
        if (index >= 0) {
            ByteBuffer buf = m_inputBuffers[index];
            buf.rewind();
            // put() copies from the source's position, yet the queued size is its limit, so the
            // source should start at position 0. In drain mode every sample carries the
            // end-of-stream flag.
            if (byteBuffer.limit() != 0) {
                buf.put(byteBuffer);
                m_Decoder.queueInputBuffer(index, 0, byteBuffer.limit(), pts, m_forceOutput ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
            else if (!m_isEOS) {
                Logger.log("InputBuffer BUFFER_FLAG_END_OF_STREAM");
                m_Decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                m_isEOS = true;
            }
        }

        return index;
    }

    public synchronized void flush()
    {
        if (m_Decoder == null)
            return;

        try {
            // In drain mode decode() does its own flush. A flushed decoder may take end of stream
            // again.
            if (!m_forceOutput) {
                m_Decoder.flush();
                m_isEOS = false;
            }
        } catch (IllegalStateException e) {
            Logger.log("IllegalStateException by MediaCodec.flush()");
        }
    }

    public int getAudioLatency() {
        return AUDIO_LATENCY;
    }

    public synchronized MediaFormat getFormat() {
        return m_Format;
    }

    /**
     * Copies the whole output buffer into the caller's buffer from position 0, which must have
     * room or put() throws. It then releases the index without rendering.
     */
    public synchronized void getOutputBuffer(int index, ByteBuffer buffer) {
        m_outputBuffers[index].rewind();
        buffer.rewind();
        buffer.put(m_outputBuffers[index]);
        m_Decoder.releaseOutputBuffer(index, false);
    }

    public synchronized boolean isAdaptivePlaybackSupported() {
        return m_isAdaptivePlayback;
    }

    /**
     * Leaves m_Decoder null so the other methods return early.
     */
    public synchronized void release() {
        if (m_Decoder == null)
            return;

        m_Decoder.release();
        m_Decoder = null;
    }

    /**
     * Acts only on tracked indices, so a repeated call or an index from before a reset does
     * nothing.
     */
    public synchronized void renderOutputBuffer(int index, boolean doRender) {
        if (m_Decoder == null)
            return;
  try {
            if (mAvailableOutputBuffers.contains(index)) {
          m_Decoder.releaseOutputBuffer(index, doRender);
          // The int is boxed, so this removes that value, not a position.
          mAvailableOutputBuffers.remove(index);
            }
        } catch (IllegalStateException e) {
            Logger.log("IllegalStateException by MediaCodec.releaseOutputBuffer()");
        }
    }

    /**
     * Always discards the current decoder, logging any IllegalStateException. A new decoder starts
     * only when both a surface and a format exist, so null leaves none.
     */
    public synchronized void setSurface(Surface surface) {
        if (m_Decoder != null) {
            try {
                m_Decoder.stop();
                m_Decoder.release();
            } catch (IllegalStateException e) {
                Logger.log("IllegalStateException by MediaCodec.stop() || MediaCodec.release()");
            }
            m_Decoder = null;
        }

        m_Surface = surface;

        if (m_Surface != null && m_Format != null)
            start();
    }

    /**
     * Needs m_Format from create(). Every failure path leaves m_Decoder null.
     */
    public synchronized void start() {
        if (m_Surface == null)
            return;

        // A decoder left by stop() or an earlier start() is released before it is replaced.
        release();
        try {
            m_Decoder = MediaCodec.createDecoderByType(m_Format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            Logger.log("IOException by MediaCodec.createDecoderByType()");
            // No decoder could be created, so there is nothing to configure
            return;
        }

        try {
            int flags = 0;
            // No crypto and flags 0 configure a decoder rather than an encoder.
            m_Decoder.configure(m_Format, m_Surface, null, flags);

            Logger.log("Adaptive playback is supported = " + m_isAdaptivePlayback);

            m_Decoder.start();
            m_inputBuffers = m_Decoder.getInputBuffers();
            m_outputBuffers = m_Decoder.getOutputBuffers();
            m_bufferInfo = new BufferInfo();
            // Sized to the decoder's output buffer count.
            mAvailableOutputBuffers = new ArrayDeque<Integer>(m_outputBuffers.length);
            m_isEOS = false;
        } catch (IllegalStateException e) {
            Logger.log("IllegalStateException by MediaCodec.configure() || MediaCodec.start()");
            release();
        }
    }

    /**
     * The stopped decoder stays in m_Decoder until release(), setSurface() or start() replaces it.
     */
    public synchronized void stop() {
        if (m_Decoder == null)
            return;
        m_Decoder.stop();
    }
}
