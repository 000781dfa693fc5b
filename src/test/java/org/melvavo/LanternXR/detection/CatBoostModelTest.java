/*
 * Checks CatBoostModel's JSON loading and scoring on tiny hand-written models saved to a temporary
 * file. Each tree's splits pick a leaf, the leaf values are summed, scaled and biased into a raw
 * score, and the probability is the sigmoid of that score. The tests also cover batch scoring,
 * missing fields, extreme scores and a resource that does not exist.
 */
package org.melvavo.LanternXR.detection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatBoostModelTest {
    @TempDir
    Path dir;

    /**
     * Every call writes the same model.json, so each load replaces the previous model; the
     * directory is new for each test.
     */
    private CatBoostModel load(final String json) throws IOException {
        final Path file = dir.resolve("model.json");
        Files.writeString(file, json);
        return CatBoostModel.loadFromFile(file);
    }

    /**
     * Traced with scale 2 and bias 0.5: {0.5, NaN} sets no bit, since neither value is above 0.5,
     * so leaf 0 gives 0.1*2+0.5 = 0.7; {1,0} gives leaf 1, 0.9; {0,1} gives leaf 2, 1.1; {1,1}
     * gives leaf 3, raw 1.3, and its sigmoid is expected; predictBatch must equal
     * predictProbability row by row.
     */
    @Test
    void splitsSetLeafIndexBitsAndBiasIsAddedAfterScaling() throws IOException {
        final CatBoostModel model = load("{\"scale_and_bias\": [2.0, [0.5, 9.0]], \"oblivious_trees\": [{"
            + "\"splits\": [{\"float_feature_index\": 0, \"border\": 0.5}, {\"float_feature_index\": 1, \"border\": 0.5}],"
            + "\"leaf_values\": [0.1, 0.2, 0.3, 0.4]}]}");
        // Only the first entry of an array bias counts; split d sets bit d when the feature is above the border.
        assertEquals(0.7, model.predictRaw(new float[] {0.5f, Float.NaN}), 1e-9);
        assertEquals(0.9, model.predictRaw(new float[] {1f, 0f}), 1e-9);
        assertEquals(1.1, model.predictRaw(new float[] {0f, 1f}), 1e-9);
        assertEquals(1 / (1 + Math.exp(-1.3)), model.predictProbability(new float[] {1f, 1f}), 1e-9);
        assertArrayEquals(new double[] {model.predictProbability(new float[] {1f, 0f}),
            model.predictProbability(new float[] {0f, 0f})},
            model.predictBatch(new float[][] {{1f, 0f}, {0f, 0f}}));
    }

    /**
     * Without scale_and_bias the raw score is the plain leaf sum, 1000 + 3 = 1003; a scalar bias
     * is added unchanged, 0.5 + 0.25. Raw scores of ±1000 must give exactly 1.0 and 0.0, so the
     * sigmoid can neither turn NaN nor stop short of its limits.
     */
    @Test
    void scalarBiasMissingScaleAndSigmoidLimits() throws IOException {
        assertEquals(0.75, load("{\"scale_and_bias\": [1.0, 0.25], \"oblivious_trees\": "
            + "[{\"splits\": [], \"leaf_values\": [0.5]}]}").predictRaw(new float[0]), 1e-9);
        final CatBoostModel plain = load("{\"features_info\": {\"float_features\": [{}, {}]}, \"oblivious_trees\": ["
            + "{\"splits\": [], \"leaf_values\": [1000]}, {\"splits\": [], \"leaf_values\": [3]}]}");
        assertEquals(1003, plain.predictRaw(new float[0]), 1e-9);
        assertEquals(1.0, plain.predictProbability(new float[0]));
        assertEquals(0.0, load("{\"oblivious_trees\": [{\"splits\": [], \"leaf_values\": [-1000]}]}")
            .predictProbability(new float[0]));
        // A resource path with nothing behind it must throw IOException or a subclass of it.
        assertThrows(IOException.class, () -> CatBoostModel.loadFromResource("models/none.json", getClass().getClassLoader()));
    }
}
