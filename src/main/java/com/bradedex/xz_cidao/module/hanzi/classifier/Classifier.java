package com.bradedex.xz_cidao.module.hanzi.classifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.tensorflow.lite.Interpreter;

/**
 *  对手写的文字图片识别
 */
public abstract class Classifier {


    /** Number of results to show in the UI. */
    private static final int topK = 10;

    /** Dimensions of inputs. */
    private static final int batchSize = 1;
    /**
     * Each pixel becomes three values (red, green, blue) in the input buffer, so this multiplies
     * the input buffer size.
     */
    private static final int channelCount = 3;



    /** Preallocated buffers for storing image data in. */
    private final int[] pixels = new int[getInputWidth() * getInputHeight()];

    /** Options for configuring the MLite interpreter. */
    private final Interpreter.Options options = new Interpreter.Options();

    protected Context context;
    protected String modelFileName;
    protected String labelFileName;
    protected int numThreads;

    /** The loaded TensorFlow Lite model. */
    private MappedByteBuffer modelBuffer;

    /** Labels corresponding to the output of the vision model. */
    private List<String> labels;

    /** An instance of the driver class to run model inference with MLite. */
    protected Interpreter interpreter;

    /** A ByteBuffer to hold image data, to be feed into TFLite as inputs. */
    protected ByteBuffer inputBuffer = null;


    /**
     * Loads the model and labels and sizes the input buffer; file read errors propagate as
     * IOException to the caller.
     */
    protected Classifier(Context context, String labelFileName, String modelFileName, int numThreads) throws IOException {

        // These fields must be set before loading, because the subclass file-name getters return
        // them.
        this.context = context;
        this.labelFileName = labelFileName;
        this.modelFileName = modelFileName;
        this.numThreads = numThreads;

        // The model is memory-mapped read-only and stays referenced here for as long as the
        // interpreter uses it.
        modelBuffer = loadModelFile(context);
        options.setNumThreads(numThreads);
        interpreter = new Interpreter(modelBuffer, options);
        labels = loadLabels(context);

        // Pre-allocate buffers.
        inputBuffer = ByteBuffer.allocateDirect(1 * getInputWidth() * getInputHeight() * getNumBytesPerChannel()*channelCount);
        // The interpreter reads the direct buffer in native byte order. With 96x96 input, 4 bytes
        // per channel and 3 channels the buffer is 96*96*4*3 = 110592 bytes.
        inputBuffer.order(ByteOrder.nativeOrder());

    }


    /** Writes Image data into a {@code ByteBuffer}. */
    private void fillInputBuffer(Bitmap bitmap) {

        if (inputBuffer == null) {
            return;
        }

        // Writing restarts at position 0, so each call overwrites the previous image instead of
        // appending to it.
        inputBuffer.rewind();
        // Pixels are copied as ARGB ints, row by row. The bitmap must fit in the pixels array
        // (width*height at most input width*height). The loop below consumes entries in array
        // order whichever bound is outer.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Convert the image to RGB format.
        int pixel = 0;
        for (int i = 0; i < getInputWidth(); ++i) {
            for (int j = 0; j < getInputHeight(); ++j) {
                final int val = pixels[pixel++];
                addPixelValue(val);
            }
        }
    }


    /** Initializes a {@code Classifier}. */
    public static Classifier create(Context context,String labelFileName,String modelFileName,int numThreads) throws IOException {
          // Always builds the float variant.
          return new FloatClassifier(context, labelFileName, modelFileName, numThreads);

    }

    /** Writes a single pixel value into a {@code ByteBuffer}. */
    protected abstract void addPixelValue(int pixelValue);

    /** Gets the probability of a label. */
    protected abstract float getProbability(int labelIndex);

    protected abstract void setProbability(int labelIndex, Number value);

    /** Gets the raw output value of a label. */
    protected abstract float getOutputValue(int labelIndex);

    /** Runs inference using ByteBuffer as input. */
    protected abstract void runInference();

    /** Closes tflite to release resources. */
    public void close() {
        // Safe to call twice. After this, inference must not run, because interpreter is null.
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }

        modelBuffer=null;

    }

    /** Get the image size along the x axis. */
    public abstract int getInputWidth();

    /** Get the image size along the y axis. */
    public abstract int getInputHeight();


    protected abstract String getModelFileName();

    protected abstract String getLabelFileName();

    protected abstract int getNumBytesPerChannel();


    /** Read labels from the label dict. */
    private List<String> loadLabels(Context context) throws IOException {
        List<String> labelList = new ArrayList<>();

        // One label per line, read with the platform default charset. Line i names output index i,
        // and blank lines still count as labels.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(getLabelFileName())));
        String line;
        while ((line = reader.readLine()) != null) {
            labelList.add(line);
        }
        reader.close();
        return labelList;
    }

    private MappedByteBuffer loadModelFile(Context context) throws IOException {
        // openFd needs the asset stored uncompressed in the package. Offset and length locate the
        // model inside the package file.
        AssetFileDescriptor fileDescriptor = context.getAssets().openFd(getModelFileName());
        try {
            FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            try {
                FileChannel fileChannel = inputStream.getChannel();
                long startOffset = fileDescriptor.getStartOffset();
                long declaredLength = fileDescriptor.getDeclaredLength();
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
            } finally {
                inputStream.close();
            }
        } finally {
            fileDescriptor.close();
        }
    }


    /**
     * This count also sets the width of the output array in the subclass.
     */
    protected int getNumLabels() {
        return labels.size();
    }

    /** A result returned by a Classifier describing what was recognized. */
    public static class Recognition {
        /**
         * A unique identifier for what has been recognized. Specific to the class, not the instance of
         * the object.
         */
        private final String id;

        /** Display name for the recognition. */
        private final String title;

        /**
         * A sortable score for how good the recognition is relative to others. Higher should be better.
         */
        private final Float confidence;

        /** Optional location within the source image for the location of the recognized object. */
        private RectF location;

        public Recognition(
                final String id, final String title, final Float confidence, final RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public Float getConfidence() {
            return confidence;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public RectF getLocation() {
            // Returns a copy, so callers cannot change the stored rectangle.
            return new RectF(location);
        }

        public void setLocation(RectF location) {
            this.location = location;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            String resultString = "";
            if (id != null) {
                resultString += "[" + id + "] ";
            }

            if (title != null) {
                resultString += title + " ";
            }

            if (confidence != null) {
                // Confidence is treated as a 0..1 fraction: 0.873 prints as "(87.3%)".
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (location != null) {
                resultString += location + " ";
            }

            // Drops the trailing space left by the last appended part.
            return resultString.trim();
        }
    }

    /** Runs inference and returns the classification results. */
    @SuppressLint("NewApi")
    public List<Recognition> recognizeImage(final Bitmap bitmap) {

        // Order matters: the input is filled, inference writes the scores, and only then are
        // probabilities read.
        fillInputBuffer(bitmap);

        runInference();

        // Find the best classifications.
        PriorityQueue<Recognition> pq =
                new PriorityQueue<>(
                        topK,
                        new Comparator<Recognition>() {
                            @Override
                            public int compare(Recognition lhs, Recognition rhs) {
                                // Arguments are reversed so the queue polls the highest confidence
                                // first.
                                return Float.compare(rhs.getConfidence(), lhs.getConfidence());
                            }
                        });

        // One candidate per label, with the label index as its id.
        for (int i=0; i<labels.size(); i++) {
            pq.add(
                    new Recognition(
                            "" + i,
                            labels.size() > i ? labels.get(i) : "unknown",
                            getProbability(i),
                            null));
        }

        final ArrayList<Recognition> recognitions = new ArrayList<>();
        // At most topK (10) results, fewer if there are fewer labels. An empty label file gives an
        // empty list.
        int recognitionsSize = Math.min(pq.size(), topK);
        for (int i = 0; i < recognitionsSize; ++i) {
            recognitions.add(pq.poll());
        }

        return recognitions;
    }


}
