/*
 * Float-input Classifier for a 96x96 RGB image. Each pixel becomes three floats in 0..1 in the
 * base input buffer, the interpreter fills a [1][labels] float array, and that array is read back
 * as the per-label scores.
 */
package com.bradedex.xz_cidao.module.hanzi.classifier;

import android.content.Context;

import java.io.IOException;

public class FloatClassifier extends Classifier {

    /**
     * The constant initializers make these compile-time constants, so the getters return 96 even
     * while the base constructor calls them, before this class's fields are set. The base buffer
     * is 96*96*4*3 = 110592 bytes.
     */
    private final int INPUT_HEIGHT = 96, INPUT_WIDTH = 96;
    private final int NUM_BYES_PER_CHANNEL =4;
    private float[][] probabilities = null;

    @Override
    protected String getModelFileName() {

        return modelFileName;
    }

    @Override
    protected String getLabelFileName() {

        return labelFileName;
    }

    public int getInputWidth() {
        return INPUT_WIDTH;
    }

    public int getInputHeight() {
        return INPUT_HEIGHT;
    }

    @Override
    protected int getNumBytesPerChannel() {

        return NUM_BYES_PER_CHANNEL;
    }

    public FloatClassifier(Context context, String labelFileName, String modelFileName, int numThreads) throws IOException {
        super(context, labelFileName, modelFileName, numThreads);
        // This is sized only after super has loaded the labels, so it holds one slot per label
        // line.
        probabilities = new float[1][getNumLabels()];
    }

    @Override
    protected void addPixelValue(int pixelValue) {
        // Keeps R, G and B and drops alpha: 0xFF8040C0 gives 128/255≈0.502, 64/255≈0.251 and
        // 192/255≈0.753.
        inputBuffer.putFloat((((pixelValue >> 16) & 0xFF))/255.0f);
        inputBuffer.putFloat((((pixelValue >> 8) & 0xFF))/255.0f);
        inputBuffer.putFloat(((pixelValue & 0xFF))/255.0f);
    }

    @Override
    protected float getProbability(int labelIndex) {
        return probabilities[0][labelIndex];
    }

    @Override
    protected void setProbability(int labelIndex, Number value) {
        probabilities[0][labelIndex] = value.floatValue();
    }

    @Override
    protected float getOutputValue(int labelIndex) {
        return probabilities[0][labelIndex];
    }

    @Override
    protected void runInference() {
        interpreter.run(inputBuffer, probabilities);
    }
}
