/*
 * Decodes a queued video stream onto a Surface with a MediaCodec decoder. initDecoder must come
 * first: until it creates mDecoder, addPacket drops every packet. Each accepted packet is copied
 * into an input buffer, and the first one after each initDecoder starts a new thread running run,
 * which repeatedly drains output to the Surface. addPacket, releaseDecoder and doOutputDecode
 * share this object's monitor, so queueing, draining and teardown never overlap, except while the
 * output side sits in wait.
 */
package com.mirolix.airdps.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.mirolix.airdps.model.NALPacket;

import java.nio.ByteBuffer;

/**
 * Decodes video onto a Surface. Callers queue input through addPacket on their own thread; the
 * output thread, started by the first packet after each initDecoder, only drains output, rendering
 * each frame, until releaseDecoder sets mIsEnd.
 */
public class VideoPlayer extends Thread {

    private static final String TAG = "VideoPlayer";

    private String mMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    private int mVideoWidth = 1280;
    private int mVideoHeight = 720;
    /**
     * Reused for every output dequeue; only touched inside the synchronized doOutputDecode.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec mDecoder = null;
    private Surface mSurface = null;
    /**
     * Volatile because run reads it on the output thread without holding the lock.
     */
    private volatile boolean mIsEnd = false;
    /**
     * Ensures only one output thread is started per initDecoder; initDecoder resets it so a reused
     * player starts a fresh one.
     */
    private boolean mIsStart = false;


    public VideoPlayer(Surface surface)
    {
        this.mSurface = surface;
    }

    /**
     * Any exception is only printed, so a caller gets no signal that the decoder failed to start.
     */
    public void initDecoder(int width, int height)
    {
        try {
            mIsStart = false;
            mIsEnd = false;
            mVideoWidth = width;
            mVideoHeight = height;

            Log.d(TAG, "initDecoder mVideoWidth=" + mVideoWidth + ", mVideoHeight=" + mVideoHeight);

            MediaFormat format = MediaFormat.createVideoFormat(mMimeType, mVideoWidth, mVideoHeight);
            mDecoder = MediaCodec.createDecoderByType(mMimeType);

            // From Android Q the format carries only mime type and size, with flags 0; older
            // releases get the extra keys below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mDecoder.configure(format, mSurface, null, 0);
            }
            else {
                // vendor-specific low-latency hints
                format.setInteger("low-latency", 1);
                format.setInteger("lowlatency", 1);
                format.setInteger("vdec-lowlatency", 1);

                format.setInteger("vendor.low-latency.enable", 1);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 1);
                format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
                format.setInteger(MediaFormat.KEY_PRIORITY, 0);//0 realtime priority, 1 non-realtime priority (best effort).
                format.setInteger("auto-frc", 1);
                format.setInteger("4k-osd", 0);

                int flags = 2;
                mDecoder.configure(format, mSurface, null, flags);
            }

            mDecoder.start();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                mDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting mDecoder to null makes later input and output calls skip decoding, and a second call
     * does nothing.
     */
    public void releaseDecoder()
    {
        try {
            // Taking the lock keeps addPacket from queueing into a decoder that is being stopped;
            // mIsEnd also ends the output loop.
            synchronized (this) {
                mIsEnd = true;
                if (mDecoder != null) {
                    mDecoder.stop();
                    mDecoder.release();
                    mDecoder = null;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks while the output thread holds the lock, and discards packets once releaseDecoder has
     * run.
     */
    public void addPacket(NALPacket nalPacket) {
        synchronized (this) {
            if (!mIsEnd) {
                doInputDecode(nalPacket);
            }
        }
    }

    @Override
    public void run() {
        // Thread.run does nothing here, because this object was built without a Runnable.
        super.run();

        while (!mIsEnd) {
            doOutputDecode();
        }
    }

    private void doInputDecode(NALPacket nalPacket) {
        if (mDecoder != null) {
            ByteBuffer[] inputBuffers  = mDecoder.getInputBuffers();
            // The sentinel stays if dequeueInputBuffer throws, so that case falls into the failure
            // branch.
            int inputBufferId = -10000;

            // Waits up to 10 ms for a free input buffer while holding the lock, so output draining
            // is paused meanwhile.
            long timeoutUs = 10000;
            try {
                inputBufferId = mDecoder.dequeueInputBuffer(timeoutUs);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // When no buffer frees up in time, the packet is dropped rather than retried.
            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                // The whole nalData must fit the buffer's remaining capacity; its full length is
                // then queued from offset 0.
                inputBuffer.put(nalPacket.nalData);
                mDecoder.queueInputBuffer(inputBufferId, 0, nalPacket.nalData.length, nalPacket.pts, 0);
            }
            else {
                Log.d(TAG, "dequeueInputBuffer failed");
            }

            // the output loop is started with the first packet
            if (!mIsStart) {
                mIsStart = true;

                Log.d(TAG, "start raop mirror video player...");
                // Runs this object's run method on a new thread, not the VideoPlayer thread
                // itself.
                new Thread(this).start();
            }
        }
    }

    /**
     * Shares the monitor with addPacket and releaseDecoder, so the decoder cannot be released
     * mid-dequeue.
     */
    private synchronized void doOutputDecode() {
        if (mDecoder != null) {
            int outputBufferId = -10000;

            try {
                // A timeout of 0 polls without blocking; the 4 ms waits below keep the loop from
                // spinning when no frame is ready, and let addPacket take the lock meanwhile.
                outputBufferId = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (outputBufferId >= 0) {
                // Passing true renders the frame to the Surface as the buffer is returned.
                mDecoder.releaseOutputBuffer(outputBufferId, true);
            }
            else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                try {
                    wait(4);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // nothing to do
            }
            else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mDecoder.getOutputFormat();
                Log.d(TAG, "newFormat width = " + newFormat.getInteger(MediaFormat.KEY_WIDTH) + ", height = " + newFormat.getInteger(MediaFormat.KEY_HEIGHT));
            }
            else {
                // Any other negative code also waits 4 ms before the next poll.
                try {
                    wait(4);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
