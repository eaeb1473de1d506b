/*
 * STAND-IN for TensorFlow Lite's interpreter, whose native library cannot load on the JVM. It is
 * compiled with the tests only, so on this host it takes the place of the real class while the
 * app still compiles against org.tensorflow:tensorflow-lite. It reads the placeholder model files
 * in src/main/assets ("stand-in:<model>") and honours the contracts SoundStreamCodec checks
 * (shapes, types, the quantizer's encode/decode signatures) with a plain deterministic transform:
 * the encoder keeps a frame's pitch (cycles per frame) and loudness, the quantizer packs them into
 * three 4-bit indices, and the decoder plays a sine of that pitch and loudness. A tone sent through
 * it comes out at the same frequency.
 */
package org.tensorflow.lite;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Interpreter {
    private static final int FRAME = 320;
    private static final int EMBEDDING = 64;
    private static final int SLOTS = 46;

    private final String model;
    private double phase;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer copy = model.duplicate();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("stand-in:")) throw new IllegalArgumentException("not a stand-in model");
        this.model = text.substring("stand-in:".length());
    }

    public String[] getSignatureKeys() {
        return model.equals("quantizer") ? new String[] {"encode", "decode"} : new String[0];
    }

    /**
     * The index is ignored in this stub; the real interpreter throws for an index outside the
     * model's tensors.
     */
    public Tensor getInputTensor(int index) {
        return tensor(model.equals("lyragan") ? new int[] {1, 1, EMBEDDING} : new int[] {1, FRAME});
    }

    public Tensor getOutputTensor(int index) {
        return tensor(model.equals("lyragan") ? new int[] {1, FRAME} : new int[] {1, 1, EMBEDDING});
    }

    private static Tensor tensor(int[] shape) {
        return (Tensor) Proxy.newProxyInstance(Tensor.class.getClassLoader(), new Class<?>[] {Tensor.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "shape": return shape.clone();
                case "dataType": return DataType.FLOAT32;
                case "numDimensions": return shape.length;
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    public void run(Object input, Object output) {
        if (model.equals("soundstream_encoder_int8")) {
            float[] pcm = ((float[][]) input)[0];
            float[] embedding = ((float[][][]) output)[0][0];
            int crossings = 0;
            double energy = 0;
            for (int i = 0; i < pcm.length; i++) {
                energy += pcm[i] * pcm[i];
                if (i > 0 && (pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
            }
            embedding[0] = crossings / 2f;
            embedding[1] = (float) Math.sqrt(energy / pcm.length);
        } else if (model.equals("lyragan")) {
            float[] embedding = ((float[][][]) input)[0][0];
            float[] pcm = ((float[][]) output)[0];
            double step = 2 * Math.PI * embedding[0] / FRAME;
            double amplitude = Math.min(1.0, embedding[1] * Math.sqrt(2));
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (float) (amplitude * Math.sin(phase));
                phase = (phase + step) % (2 * Math.PI);
            }
        } else {
            throw new IllegalStateException(model + " has no plain run");
        }
    }

    public void runSignature(Map<String, Object> inputs, Map<String, Object> outputs, String methodName) {
        if (!model.equals("quantizer")) throw new IllegalStateException(model + " has no signatures");
        if (methodName.equals("encode")) {
            ByteBuffer frames = ((ByteBuffer) inputs.get("input_frames")).duplicate().order(ByteOrder.nativeOrder());
            int cycles = Math.min(255, Math.round(frames.getFloat(0)));
            int level = Math.min(15, Math.round(frames.getFloat(4) * 15));
            ByteBuffer indices = ((ByteBuffer) outputs.get("output_0")).duplicate().order(ByteOrder.nativeOrder());
            for (int i = 0; i < SLOTS; i++) indices.putInt(i == 0 ? cycles >> 4 : i == 1 ? cycles & 0xF : i == 2 ? level : 0);
        } else if (methodName.equals("decode")) {
            ByteBuffer indices = ((ByteBuffer) inputs.get("encoding_indices")).duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer embedding = ((ByteBuffer) outputs.get("output_0")).duplicate().order(ByteOrder.nativeOrder());
            for (int i = 0; i < EMBEDDING; i++) embedding.putFloat(0f);
            embedding.putFloat(0, indices.getInt(0) * 16 + indices.getInt(4));
            embedding.putFloat(4, indices.getInt(8) / 15f);
        } else {
            throw new IllegalArgumentException("unknown signature " + methodName);
        }
    }

    /**
     * This stub frees nothing, unlike TensorFlow Lite, whose close releases the interpreter's
     * native resources.
     */
    public void close() {
    }

    public static class Options {
        /**
         * These setters ignore their argument here, while the real Options apply thread count and
         * delegate choices.
         */
        public Options setNumThreads(int threads) { return this; }
        public Options setUseNNAPI(boolean useNnapi) { return this; }
        public Options setUseXNNPACK(boolean useXnnpack) { return this; }
    }
}
