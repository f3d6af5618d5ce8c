/*
 * Opens an MP3 file through an MPG123 decoder and reduces each decoded frame to one peak value,
 * collected in waveformFrames for drawing a waveform. openFile checks the file and its extension,
 * reads channel count and sample rate, and sizes waveformFrames from the decoder's duration.
 * observeProgress must then be subscribed to do the decoding, emitting percentages as frames are
 * added. stop sets a shared flag and closes the decoder under the same lock that guards each
 * nextFrame call, so a frame read and the close never overlap.
 */
package com.calvonia.audioedit

import android.annotation.SuppressLint
import android.util.Log
import io.reactivex.Observable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class SoundFile private constructor(){

     interface ProgressListener

     class InvalidInputException : java.lang.Exception() {
          companion object

     }

    var channels = 0
        private set
    var sampleRate = 0
        private set
    val samplesPerFrame = 1152
    lateinit var waveformFrames: FrameList

    /**
     * Checked both outside and inside the lock, so a stop that lands between the two checks still
     * completes the stream instead of reading from a closed decoder.
     */
    private val stopFlag: AtomicBoolean by lazy { AtomicBoolean(false) }

    private val bufferSize: Int by lazy { 1024 * 1024 * 5 }

    private var listener: ProgressListener? = null

    private var decoder: MPG123? = null
    private var fileSize: Int = 0


    fun observeProgress(): Observable<Double> {

        return Observable.create { emitter ->
            var nframes = 0;
            try {
                while (!stopFlag.get()) {
                    // One frame is decoded per pass with this object's lock held, which is the
                    // lock stop() takes before closing; a null frame ends the stream with an
                    // error.
                    val samples: ShortArray = synchronized(this@SoundFile) {
                        if (stopFlag.get()) {
                            emitter.onComplete()
                            return@create
                        }
                        decoder!!.nextFrame()
                    } ?: run {
                        emitter.onError(Throwable("(in process)加载错误"))
                        return@create
                    }

                    // a single sample of value 9 means the decoder needs more input
                    if (samples.size == 1 && samples[0] == 9.toShort() && (decoder?.isFromFile ?: true)) {
                        Log.i("SoundFile", "need_more")
                    } else if (samples.size != 0) {
                        waveformFrames.add(computePeakValue(samples))
                        nframes++

                        // roughly 26 ms per frame
                        if (nframes > 50 && nframes % 50 == 0) {
                            emitter.onNext((nframes.toDouble() / (decoder!!.duration * 1000 / 26) * 100))
                        }
                    } else {
                        emitter.onComplete()
                        return@create
                    }
                }
                emitter.onComplete()

            } catch (e: Exception) {
                emitter.onError(e)
            } catch (error: OutOfMemoryError) {
                emitter.onError(error)
            }
        }
    }

    /**
     * Returns the square root of the largest absolute sample, so results run from 0 to 181; a peak
     * of 10000 gives 100.
     */
    private fun computePeakValue(samples: ShortArray): Int {
        var peak = -1
        for ((index, sample) in samples.withIndex()) {

            val currentSamples = 0 + Math.abs(sample.toInt())
            if (peak < currentSamples) {
                peak = currentSamples
            }
        }
        return Math.sqrt(peak.toDouble()).toInt()
    }


    /**
     * Safe to call from another thread while observeProgress runs; the decode loop completes on
     * its next flag check.
     */
    fun stop(){
         stopFlag.set(true)
         synchronized(this) { decoder?.close() }

    }



    companion object {
        private fun getSupportedExtensions(): Array<String> {
            return arrayOf("mp3", "MP3")
        }

        @SuppressLint("DefaultLocale")
        @Throws(FileNotFoundException::class, IOException::class, InvalidInputException::class)
        fun openFile(fileName: String, listener: ProgressListener? = null): SoundFile? {


            val inputFile = File(fileName)
            if (!inputFile.exists()) {
                throw FileNotFoundException(fileName)
            }
            // Lowercasing lets the check match only lowercase extensions: "Song.MP3" splits to
            // ["song", "mp3"], while a name without a dot gives one part and returns null.
            val components = inputFile.name.toLowerCase().split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (components.size < 2) return null
            if (!getSupportedExtensions().contains(components[components.size - 1])) return null

            val soundFile = SoundFile().apply {
                listener?.let {
                    this.listener = listener
                }
                decoder = MPG123(fileName)
                channels = decoder?.channelCount ?: 0
                sampleRate = decoder?.sampleRate ?: 0
                fileSize = inputFile.length().toInt()
                // roughly 26 ms per frame
                val numSamples = ((decoder?.duration ?: 0.0) * 1000 / 26).toInt()
                try {
                    waveformFrames = FrameList(numSamples)
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    decoder?.close()
                    return null
                }
            }

            return soundFile;


        }

    }

}
