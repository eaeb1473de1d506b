/*
 * Compresses 16 kHz speech in 20 ms frames with three TensorFlow Lite models. encode scales 320
 * PCM samples to floats and runs the encoder to get a 64-float embedding. It then runs the
 * quantizer's "encode" signature for per-stage indices and packs them two 4-bit nibbles per byte.
 * decode unpacks the nibbles, runs the quantizer's "decode" signature back to an embedding, and
 * runs the decoder model to get 320 samples. The companion's create loads the model bytes through
 * a ModelProvider, checks tensor shapes and signatures, and builds the engines through an
 * EngineFactory. decode accumulates latency counters that it logs periodically and that close
 * summarizes before closing all three engines.
 */
package com.platform.runtime.audio

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter

/**
 * The three engines are used in a fixed pipeline: encoder then quantizer in encode, and quantizer
 * then decoder in decode. The quantizer engine must implement runSignature, because both paths
 * call it and the interface default throws. The init block rejects any frameSizeMs other than 20.
 */
class SoundStreamCodec(
    private val encoder: InferenceEngine,
    private val quantizer: InferenceEngine,
    private val decoder: InferenceEngine,
    private val mode: Mode = Mode.THREE_K,
    override val frameSizeMs: Int = 20,
) : AudioCodec {

    /**
     * numQuantizers sets both how many indices the quantizer is asked for and the packed frame
     * size. For example, SIX_K asks for 32 indices, which pack into 16 bytes per 20 ms frame.
     */
    enum class Mode(val codecName: String, val bitrateKbps: Int, val numQuantizers: Int) {
        ONE_POINT_FIVE_K("soundstream_1_5k", 2, 8),
        THREE_K("soundstream_3k", 3, 16),
        SIX_K("soundstream_6k", 6, 32);

        // Two 4-bit quantizer indices are packed per byte.
        val encodedFrameBytes: Int
            get() = numQuantizers / 2
    }

    /**
     * Supplies raw model bytes by file name; create asks it for the encoder, quantizer and decoder
     * files in that order.
     */
    interface ModelProvider { fun loadModel(modelName: String): ByteBuffer }
    class AssetModelProvider(private val context: Context) : ModelProvider {
        override fun loadModel(modelName: String): ByteBuffer {
            // Reads the whole asset into memory, then copies it into a direct buffer in native
            // byte order, which the Interpreter constructor accepts.
            val bytes = context.assets.open(modelName).use { it.readBytes() }
            // The rewind after put leaves the position at 0, so a consumer reads the model from
            // its first byte.
            return ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
                .put(bytes)
                .apply { rewind() }
        }
    }

    /**
     * run takes the nested float arrays used for the encoder and decoder models, while
     * runSignature takes named direct buffers for the quantizer.
     */
    interface InferenceEngine {
        fun run(input: Any, output: Any)
        /**
         * The default throws, so an engine used as the quantizer must override this method; the
         * TFLiteEngineFactory wrapper does.
         */
        fun runSignature(inputs: Map<String, Any>, outputs: Map<String, Any>, methodName: String) {
            throw UnsupportedOperationException("Signature inference not supported by this engine")
        }
        fun close()
    }

    interface TensorFlowLiteEngine : InferenceEngine {
        val interpreter: Interpreter
    }

    override val name: String = mode.codecName
    override val bitrateKbps: Int = mode.bitrateKbps
    override val sampleRate: Int = 16000
    /**
     * With the fixed 16000 Hz rate and the required 20 ms frame, this is 16000 * 20 / 1000 = 320
     * samples, which matches the 1 x 320 shape that validateModel checks.
     */
    private val frameSampleCount = sampleRate * frameSizeMs / 1000
    private val numQuantizers = mode.numQuantizers
    /**
     * Gives the same result as Mode.encodedFrameBytes; every Mode has an even quantizer count, so
     * the division leaves no remainder.
     */
    private val encodedFrameBytes = mode.numQuantizers / 2

    companion object {
        private const val TAG = "SoundStreamCodec"
        const val ENCODER_MODEL = "soundstream_encoder_int8.tflite"
        const val QUANTIZER_MODEL = "quantizer.tflite"
        const val DECODER_MODEL = "lyragan.tflite"
        private const val EMBEDDING_DIM = 64
        private const val SUPPORTED_FRAME_SIZE_MS = 20
        /**
         * Written into index slots beyond numQuantizers when decoding, so the quantizer's decode
         * signature receives a full set of slots.
         */
        private const val QUANTIZER_INDEX_SENTINEL = -1
        /**
         * Fixed slot count for the quantizer's index tensors, independent of mode. SIX_K fills 32
         * slots, and decode pads the remaining 14 with the sentinel.
         */
        private const val MAX_QUANTIZER_SLOTS = 46
        /**
         * decode logs timing on every 50th frame, and also on any frame whose quantizer plus
         * decoder time exceeds SS_DECODE_WARN_US microseconds.
         */
        private const val SS_DECODE_LOG_INTERVAL = 50
        private const val SS_DECODE_WARN_US = 30_000L

        /**
         * Matching ignores surrounding spaces and case, so " SoundStream_6K " maps to SIX_K. Any
         * name that is not recognized, including "soundstream_3k" itself, falls through to THREE_K
         * rather than failing.
         */
        fun modeForCodecName(codecName: String): Mode {
            return when (codecName.trim().lowercase()) {
                "soundstream_1_5k" -> Mode.ONE_POINT_FIVE_K
                "soundstream_6k" -> Mode.SIX_K
                else -> Mode.THREE_K
            }
        }

        /**
         * Lets callers size packed frames from a codec name without building a codec. For example,
         * "soundstream_1_5k" gives 8 / 2 = 4 bytes.
         */
        fun encodedFrameBytesForCodecName(codecName: String): Int = modeForCodecName(codecName).let { it.numQuantizers / 2 }

        fun create(
            modelProvider: ModelProvider,
            useNnapi: Boolean = false,
            threads: Int = 2,
            codecName: String = "soundstream_3k",
            frameSizeMs: Int = 20,
            factory: EngineFactory = TFLiteEngineFactory,
            xnnpackEnabled: Boolean = false,
        ): SoundStreamCodec {
            // Repeats the init check so that an unsupported frame size fails before any model is
            // loaded or validated.
            require(frameSizeMs == SUPPORTED_FRAME_SIZE_MS) {
                "SoundStream TFLite assets currently support only ${SUPPORTED_FRAME_SIZE_MS}ms frames"
            }

            val encBytes = modelProvider.loadModel(ENCODER_MODEL)
            val quantBytes = modelProvider.loadModel(QUANTIZER_MODEL)
            val decBytes = modelProvider.loadModel(DECODER_MODEL)
            // Each check opens and closes a throwaway single-thread interpreter, so a model with
            // mismatched tensors fails here before any backend selection runs.
            validateModelContracts(encBytes, quantBytes, decBytes)

            // Puts each buffer back at position 0 after the validation interpreters have used it,
            // so the factory reads every model from its start.
            encBytes.rewind()
            quantBytes.rewind()
            decBytes.rewind()

            return SoundStreamCodec(
                encoder = factory.create(encBytes, useNnapi, threads, xnnpackEnabled = xnnpackEnabled),
                quantizer = factory.create(quantBytes, useNnapi, threads, xnnpackEnabled = xnnpackEnabled),
                decoder = factory.create(decBytes, useNnapi, threads, xnnpackEnabled = xnnpackEnabled),
                mode = modeForCodecName(codecName),
                frameSizeMs = frameSizeMs,
            )
        }

        private fun validateModelContracts(
            encoderBytes: ByteBuffer,
            quantizerBytes: ByteBuffer,
            decoderBytes: ByteBuffer,
        ) {
            // The encoder must map float32 [1, 320] PCM to a float32 [1, 1, 64] embedding, and the
            // decoder checked next must do the reverse. These are exactly the array shapes that
            // encode and decode pass to run.
            validateModel(
                model = encoderBytes,
                modelName = ENCODER_MODEL,
                expectedInputShape = intArrayOf(1, SUPPORTED_FRAME_SIZE_MS * 16),
                expectedInputType = DataType.FLOAT32,
                expectedOutputShape = intArrayOf(1, 1, EMBEDDING_DIM),
                expectedOutputType = DataType.FLOAT32,
            )
            validateModel(
                model = decoderBytes,
                modelName = DECODER_MODEL,
                expectedInputShape = intArrayOf(1, 1, EMBEDDING_DIM),
                expectedInputType = DataType.FLOAT32,
                expectedOutputShape = intArrayOf(1, SUPPORTED_FRAME_SIZE_MS * 16),
                expectedOutputType = DataType.FLOAT32,
            )
            // Only the quantizer's signature names are checked here; its tensor shapes are not,
            // since it is driven through named signature buffers instead of run.
            validateQuantizerSignatures(quantizerBytes)
        }

        private fun validateQuantizerSignatures(model: ByteBuffer) {
            val options = Interpreter.Options().setNumThreads(1)
            // Builds a plain interpreter with no backend options, used only to read the signature
            // keys.
            val interpreter = Interpreter(model, options)
            try {
                // Check for 'encode' and 'decode' signatures
                val signatures = interpreter.getSignatureKeys()
                // Both names are needed because encode calls the "encode" signature and decode
                // calls the "decode" signature. The error message lists the keys that were
                // actually found.
                require(signatures.contains("encode")) {
                    "$QUANTIZER_MODEL missing 'encode' signature. Found: ${signatures.contentToString()}"
                }
                require(signatures.contains("decode")) {
                    "$QUANTIZER_MODEL missing 'decode' signature. Found: ${signatures.contentToString()}"
                }
            } finally {
                interpreter.close()
            }
        }

        private fun validateModel(
            model: ByteBuffer,
            modelName: String,
            expectedInputShape: IntArray,
            expectedInputType: DataType,
            expectedOutputShape: IntArray,
            expectedOutputType: DataType,
        ) {
            val options = Interpreter.Options().setNumThreads(1)
            val interpreter = Interpreter(model, options)
            try {
                // Only tensor 0 on each side is compared. A shape mismatch is reported before a
                // type mismatch, so the first failing require decides the message.
                val inputTensor = interpreter.getInputTensor(0)
                val outputTensor = interpreter.getOutputTensor(0)
                require(inputTensor.shape().contentEquals(expectedInputShape)) {
                    "$modelName input shape mismatch: expected=${expectedInputShape.contentToString()} actual=${inputTensor.shape().contentToString()}"
                }
                require(inputTensor.dataType() == expectedInputType) {
                    "$modelName input type mismatch: expected=$expectedInputType actual=${inputTensor.dataType()}"
                }
                require(outputTensor.shape().contentEquals(expectedOutputShape)) {
                    "$modelName output shape mismatch: expected=${expectedOutputShape.contentToString()} actual=${outputTensor.shape().contentToString()}"
                }
                require(outputTensor.dataType() == expectedOutputType) {
                    "$modelName output type mismatch: expected=$expectedOutputType actual=${outputTensor.dataType()}"
                }
            } finally {
                interpreter.close()
            }
        }
    }

    init {
        // The model tensor shapes are fixed at 320 samples, so another frame length would not
        // match the arrays built in encode and decode.
        require(frameSizeMs == SUPPORTED_FRAME_SIZE_MS) {
            "SoundStream TFLite assets currently support only ${SUPPORTED_FRAME_SIZE_MS}ms frames"
        }
    }

    /**
     * Running decode statistics: decode updates them on every call and close reads them for the
     * summary log.
     */
    private var decodeFrameCount = 0
    private var quantizerDecodeTotalUs = 0L
    private var quantizerDecodeWorstUs = 0L
    private var lyraganDecodeTotalUs = 0L
    private var lyraganDecodeWorstUs = 0L

    override fun encode(pcmSamples: ShortArray): ByteArray {
        require(pcmSamples.size == frameSampleCount) {
            "Expected $frameSampleCount samples for ${frameSizeMs}ms @ ${sampleRate}Hz"
        }
        // Dividing by 32768 maps the full 16-bit range into [-1, 1). For example, -32768 becomes
        // -1.0 and 16384 becomes 0.5.
        val inputFloat = Array(1) { FloatArray(frameSampleCount) { i -> pcmSamples[i] / 32768.0f } }
        val embeddings = Array(1) { Array(1) { FloatArray(EMBEDDING_DIM) } }
        // The output array shape [1][1][64] mirrors the encoder output tensor that validateModel
        // requires.
        encoder.run(inputFloat, embeddings)

        // Quantizer via the "encode" signature with direct buffers
        val embFloat = embeddings[0][0]
        // Each float takes 4 bytes, so the 64 embedding values fill the buffer exactly. The rewind
        // that follows lets the interpreter read from the first value.
        val embBuffer = ByteBuffer.allocateDirect(EMBEDDING_DIM * 4).order(ByteOrder.nativeOrder())
        for (v in embFloat) embBuffer.putFloat(v)
        embBuffer.rewind()

        val nqBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())
        // The quantizer's num_quantizers input is a single 32-bit integer holding the stage count
        // for the current mode.
        nqBuffer.putInt(numQuantizers) // INT32
        nqBuffer.rewind()

        // The index output has room for all 46 slots, although only the first numQuantizers values
        // are read afterwards.
        val indicesBuffer = ByteBuffer.allocateDirect(MAX_QUANTIZER_SLOTS * 4).order(ByteOrder.nativeOrder())
        // Receives the signature's second output, which this method does not read.
        val indicesPlaceholder = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())

        // Assumes the signature writes its indices as native-order 32-bit ints, starting at the
        // beginning of indicesBuffer.
        quantizer.runSignature(
            mapOf("input_frames" to embBuffer, "num_quantizers" to nqBuffer),
            mapOf("output_0" to indicesBuffer, "output_1" to indicesPlaceholder),
            "encode"
        )

        // Parse the INT32 indices and track the largest one
        indicesBuffer.rewind()
        val indices = IntArray(numQuantizers)
        // Starting at 0 means negative indices can never raise maxIndex, so only values above 15
        // trigger the warning.
        var maxIndex = 0
        for (i in 0 until numQuantizers) {
            val idx = indicesBuffer.int
            indices[i] = idx
            if (idx > maxIndex) maxIndex = idx
        }

        // 15 is the largest value a 4-bit nibble can hold. Larger indices still get packed, but
        // only after being masked down.
        if (maxIndex > 15) {
            Log.w(TAG, "QUANTIZER INDEX OVERFLOW: max=$maxIndex raw=${indices.contentToString()} - 4-bit truncation is LOSSY!")
        }

        val packed = ByteArray(encodedFrameBytes)
        for (q in 0 until numQuantizers) {
            // Only the low 4 bits are kept. For example, 17 becomes 1 and 16 becomes 0.
            val value = indices[q] and 0x0F // truncation to 4 bits
            // Even stages take the high nibble and overwrite the byte, and odd stages OR into the
            // low nibble. So the array needs no clearing, and indices 10 and 3 pack into 0xA3.
            if ((q % 2) == 0) packed[q / 2] = (value shl 4).toByte()
            else packed[q / 2] = (packed[q / 2].toInt() or value).toByte()
        }
        return packed
    }

    override fun decode(encoded: ByteArray): ShortArray {
        // A wrong length fails here. One cause is data packed in another mode, whose frames have a
        // different byte count.
        require(encoded.size == encodedFrameBytes) {
            "Expected $encodedFrameBytes bytes for a SoundStream quantized frame, got ${encoded.size}"
        }

        // 1. Unpack to 46 INT32 slots with -1 padding
        val encodingIndicesBuffer = ByteBuffer.allocateDirect(MAX_QUANTIZER_SLOTS * 4).order(ByteOrder.nativeOrder())
        // Reverses the packing in encode. Byte 0xA3 gives 10 for the even slot and 3 for the odd
        // slot, and the masks keep sign extension from affecting the result.
        for (i in 0 until MAX_QUANTIZER_SLOTS) {
            val nibble = if (i < numQuantizers) {
                if ((i % 2) == 0) (encoded[i / 2].toInt() and 0xF0) ushr 4
                else (encoded[i / 2].toInt() and 0x0F)
            } else {
                // Slots beyond this mode's stage count get -1, so the quantizer receives a full
                // 46-slot tensor with only the real stages set.
                QUANTIZER_INDEX_SENTINEL
            }
            encodingIndicesBuffer.putInt(nibble)
        }
        encodingIndicesBuffer.rewind()

        // 2. Output buffer for decode signature
        val quantizerOutputBuffer = ByteBuffer.allocateDirect(EMBEDDING_DIM * 4).order(ByteOrder.nativeOrder())

        // 3. Execution: Quantizer Signature decode
        val quantizerStartNs = System.nanoTime()
        // Turns the index slots back into a 64-float embedding, written as native-order floats
        // into quantizerOutputBuffer.
        quantizer.runSignature(
            inputs = mapOf("encoding_indices" to encodingIndicesBuffer),
            outputs = mapOf("output_0" to quantizerOutputBuffer),
            methodName = "decode"
        )
        // Converts nanoseconds to whole microseconds and truncates. The next timer starts after
        // the float copy, so that copy is counted in neither latency.
        val quantizerLatencyUs = (System.nanoTime() - quantizerStartNs) / 1_000L

        // 4. Parse to Float array [EMBEDDING_DIM]
        quantizerOutputBuffer.rewind()
        val lyraganInput = FloatArray(EMBEDDING_DIM)
        // Each relative getFloat advances 4 bytes, so 64 reads consume exactly the bytes that the
        // decode signature wrote.
        for (i in 0 until EMBEDDING_DIM) lyraganInput[i] = quantizerOutputBuffer.float

        val lyraganStartNs = System.nanoTime()
        // Wrapping the embedding twice gives the [1][1][64] shape that the decoder model's input
        // was validated against.
        val lyraganInputTensor = arrayOf(arrayOf(lyraganInput))
        val waveform = Array(1) { FloatArray(frameSampleCount) }
        decoder.run(lyraganInputTensor, waveform)
        val lyraganLatencyUs = (System.nanoTime() - lyraganStartNs) / 1_000L

        val out = ShortArray(frameSampleCount)
        // Clamping to [-1, 1] before scaling by 32767 keeps results within [-32767, 32767], so the
        // Short conversion cannot wrap. For example, 0.5 gives 16383.5, which rounds to 16384.
        for (i in 0 until frameSampleCount) out[i] = (waveform[0][i].coerceIn(-1f, 1f) * 32767.0f).roundToInt().toShort()

        // The counter goes up before the averages are computed below, so division is always by at
        // least 1.
        decodeFrameCount += 1
        quantizerDecodeTotalUs += quantizerLatencyUs
        lyraganDecodeTotalUs += lyraganLatencyUs
        quantizerDecodeWorstUs = maxOf(quantizerDecodeWorstUs, quantizerLatencyUs)
        lyraganDecodeWorstUs = maxOf(lyraganDecodeWorstUs, lyraganLatencyUs)

        val decodeTotalUs = quantizerLatencyUs + lyraganLatencyUs
        // Per-frame latency plus running averages are logged on every 50th frame (frame 50, 100
        // and so on) and on any slow frame. The averages use integer division and drop any
        // fraction.
        if (decodeFrameCount % SS_DECODE_LOG_INTERVAL == 0 || decodeTotalUs > SS_DECODE_WARN_US) {
            Log.i(
                TAG,
                "ss_decode_timing frame=$decodeFrameCount quantizer_us=$quantizerLatencyUs lyragan_us=$lyraganLatencyUs total_us=$decodeTotalUs quantizer_avg_us=${quantizerDecodeTotalUs / decodeFrameCount} lyragan_avg_us=${lyraganDecodeTotalUs / decodeFrameCount} quantizer_worst_us=$quantizerDecodeWorstUs lyragan_worst_us=$lyraganDecodeWorstUs mode=${mode.codecName}",
            )
        }
        return out
    }

    override fun close() {
        // The guard skips the summary when no frame was decoded, which also avoids dividing by a
        // zero count.
        if (decodeFrameCount > 0) {
            Log.i(
                TAG,
                "ss_decode_summary frames=$decodeFrameCount quantizer_avg_us=${quantizerDecodeTotalUs / decodeFrameCount} lyragan_avg_us=${lyraganDecodeTotalUs / decodeFrameCount} quantizer_worst_us=$quantizerDecodeWorstUs lyragan_worst_us=$lyraganDecodeWorstUs mode=${mode.codecName}",
            )
        }
        // Releases the native interpreters of all three engines.
        encoder.close()
        quantizer.close()
        decoder.close()
    }

    /**
     * Lets create build engines other than TensorFlow Lite interpreters; create passes the same
     * backend flags for all three models.
     */
    interface EngineFactory {
        fun create(model: ByteBuffer, useNnapi: Boolean, threads: Int, xnnpackEnabled: Boolean = false): InferenceEngine
    }

    object TFLiteEngineFactory : EngineFactory {
        /**
         * Tries backends in order and returns the first one whose Interpreter constructs
         * successfully. Failures are only detected at construction time, so a backend that builds
         * but fails later at run is not replaced.
         */
        override fun create(model: ByteBuffer, useNnapi: Boolean, threads: Int, xnnpackEnabled: Boolean): InferenceEngine {
            /**
             * A TFLite backend option that can be attempted during engine creation.
             * @param name human-readable backend label for logging (e.g. "NNAPI", "XNNPACK_CPU", "CPU")
             * @param configure lambda that configures Interpreter.Options for this backend
             */
            data class BackendCandidate(val name: String, val configure: (Interpreter.Options) -> Unit)

            // Build ordered list of backends to attempt: NNAPI -> XNNPACK -> CPU.
            // When xnnpackEnabled is false, XNNPACK candidate is skipped.
            val candidates = buildList {
                /**
                 * NNAPI is tried first only when requested, with XNNPACK turned off for that
                 * attempt. Thread counts of zero or less are raised to 1.
                 */
                if (useNnapi) add(BackendCandidate("NNAPI") { opts ->
                    opts.setNumThreads(threads.coerceAtLeast(1))
                    opts.setUseNNAPI(true)
                    disableXnnpack(opts)
                })
                if (xnnpackEnabled) add(BackendCandidate("XNNPACK_CPU") { opts ->
                    opts.setNumThreads(threads.coerceAtLeast(1))
                    opts.setUseNNAPI(false)
                    enableXnnpack(opts)
                })
                /**
                 * The plain CPU candidate is always added last, so the loop has at least one
                 * attempt even when both flags are false.
                 */
                add(BackendCandidate("CPU") { opts ->
                    opts.setNumThreads(threads.coerceAtLeast(1))
                    opts.setUseNNAPI(false)
                    disableXnnpack(opts)
                })
            }

            // Holds the most recent failure, so the final exception carries the cause from the
            // last backend tried.
            var lastError: Exception? = null
            for (candidate in candidates) {
                try {
                    val options = Interpreter.Options()
                    candidate.configure(options)
                    // The same model buffer is handed to every attempt, so a later candidate
                    // reuses the bytes an earlier one was given.
                    val interpreter = Interpreter(model, options)
                    Log.i(TAG, "Backend selected: ${candidate.name} threads=$threads xnnpackEnabled=$xnnpackEnabled")
                    return wrapInterpreter(interpreter)
                } catch (error: IllegalArgumentException) {
                    Log.w(TAG, "Backend '${candidate.name}' failed (IllegalArgument): ${error.message}")
                    if (candidate.name == "XNNPACK_CPU") {
                        Log.w(TAG, "xnnpack_fallback: XNNPACK creation failed, falling back to CPU")
                    }
                    lastError = error
                } catch (error: RuntimeException) {
                    Log.w(TAG, "Backend '${candidate.name}' failed (Runtime): ${error.message}")
                    if (candidate.name == "XNNPACK_CPU") {
                        Log.w(TAG, "xnnpack_fallback: XNNPACK creation failed, falling back to CPU")
                    }
                    lastError = error
                }
            }

            // Reached only when every candidate threw; the message does not name the model.
            throw RuntimeException("All TFLite backends failed for model", lastError)
        }

        /**
         * Forwards run, runSignature and close straight to the interpreter. The adapter overrides
         * runSignature, which is why engines built here can serve as the quantizer.
         */
        private fun wrapInterpreter(interpreter: Interpreter): InferenceEngine {
            return object : InferenceEngine {
                override fun run(input: Any, output: Any) {
                    interpreter.run(input, output)
                }
                override fun runSignature(inputs: Map<String, Any>, outputs: Map<String, Any>, methodName: String) {
                    interpreter.runSignature(inputs, outputs, methodName)
                }
                override fun close() {
                    interpreter.close()
                }
            }
        }

        private fun disableXnnpack(options: Interpreter.Options) {
            // The setter is looked up by reflection, so an Interpreter.Options class without
            // setUseXNNPACK only logs a warning and the candidate is still attempted with its
            // remaining options.
            runCatching {
                options.javaClass.getMethod("setUseXNNPACK", Boolean::class.javaPrimitiveType)
                    .invoke(options, false)
            }.onFailure { error ->
                Log.w(TAG, "Unable to disable XNNPACK via reflection; continuing", error)
            }
        }

        private fun enableXnnpack(options: Interpreter.Options) {
            // If the setter cannot be found or invoked, the "XNNPACK_CPU" candidate goes ahead
            // without it, effectively as a CPU attempt with default XNNPACK behaviour.
            runCatching {
                options.javaClass.getMethod("setUseXNNPACK", Boolean::class.javaPrimitiveType)
                    .invoke(options, true)
            }.onFailure { error ->
                Log.w(TAG, "Unable to enable XNNPACK via reflection; falling through", error)
            }
        }
    }
}
