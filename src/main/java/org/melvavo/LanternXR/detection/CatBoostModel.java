/*
 * Turns a CatBoost JSON export into a list of oblivious trees and scores float feature vectors
 * with them. Both load methods open a UTF-8 reader and pass it to parse, which reads scale and
 * bias, the float feature count and each tree through parseTree. A prediction walks every
 * ObliviousTree and sums the chosen leaf values. It then multiplies the sum by scale, adds the bias
 * and, for probabilities, applies a sigmoid. No method changes any field after construction.
 */
package org.melvavo.LanternXR.detection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Pure Java CatBoost model inference engine.
 * Parses CatBoost JSON export format and evaluates oblivious decision trees.
 */
public final class CatBoostModel {

    /**
     * Trees are evaluated in file order. featureCount is only reported through getFeatureCount and
     * is never checked against the length of the input.
     */
    private final List<ObliviousTree> trees;
    private final double scale;
    private final double bias;
    private final int featureCount;

    private CatBoostModel(List<ObliviousTree> trees, double scale, double bias, int featureCount) {
        this.trees = trees;
        this.scale = scale;
        this.bias = bias;
        this.featureCount = featureCount;
    }

    /**
     * Load model from a JSON file.
     */
    public static CatBoostModel loadFromFile(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return parse(reader);
        }
    }

    /**
     * Load model from a classpath resource (e.g., from JAR resources).
     */
    public static CatBoostModel loadFromResource(String resourcePath, ClassLoader classLoader) throws IOException {
        // getResourceAsStream reports a missing resource with null, so it is turned into an
        // IOException here to match loadFromFile.
        try (InputStream is = classLoader.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return parse(reader);
            }
        }
    }

    private static CatBoostModel parse(Reader reader) {
        Gson gson = new Gson();
        // The whole document is read into a tree first. A missing required key, or a value of the
        // wrong JSON type, then makes parse throw.
        JsonObject root = gson.fromJson(reader, JsonObject.class);

        // Parse scale and bias
        double scale = 1.0;
        double bias = 0.0;
        // Without this key, or with fewer than two entries, scale stays 1.0 and bias stays 0.0, so
        // the raw score is the plain leaf sum.
        if (root.has("scale_and_bias")) {
            JsonArray scaleAndBias = root.getAsJsonArray("scale_and_bias");
            if (scaleAndBias.size() >= 2) {
                scale = scaleAndBias.get(0).getAsDouble();
                // Bias can be a scalar or an array
                JsonElement biasElement = scaleAndBias.get(1);
                // Only the first element of an array bias is used: [1.5, [0.25, 0.7]] gives scale
                // 1.5 and bias 0.25.
                if (biasElement.isJsonArray()) {
                    bias = biasElement.getAsJsonArray().get(0).getAsDouble();
                } else {
                    bias = biasElement.getAsDouble();
                }
            }
        }

        // Parse feature count from features_info
        int featureCount = 19; // default
        // The fallback of 19 applies whenever either key is absent.
        if (root.has("features_info")) {
            JsonObject featuresInfo = root.getAsJsonObject("features_info");
            if (featuresInfo.has("float_features")) {
                featureCount = featuresInfo.getAsJsonArray("float_features").size();
            }
        }

        // Parse oblivious trees
        List<ObliviousTree> trees = new ArrayList<>();
        JsonArray obliviousTrees = root.getAsJsonArray("oblivious_trees");

        for (JsonElement treeElement : obliviousTrees) {
            JsonObject treeObj = treeElement.getAsJsonObject();
            trees.add(parseTree(treeObj));
        }

        return new CatBoostModel(trees, scale, bias, featureCount);
    }

    private static ObliviousTree parseTree(JsonObject treeObj) {
        // Parse splits
        JsonArray splitsArray = treeObj.getAsJsonArray("splits");
        // Split i later sets bit i of the leaf index, so three splits address 2^3 = 8 leaf values.
        int depth = splitsArray.size();

        int[] featureIndices = new int[depth];
        float[] borders = new float[depth];

        for (int i = 0; i < depth; i++) {
            JsonObject split = splitsArray.get(i).getAsJsonObject();
            featureIndices[i] = split.get("float_feature_index").getAsInt();
            borders[i] = split.get("border").getAsFloat();
        }

        // Parse leaf values
        JsonArray leafValuesArray = treeObj.getAsJsonArray("leaf_values");
        // The count of leaf values is not checked against 2^depth, so a short array only shows up
        // as an index error in predict.
        double[] leafValues = new double[leafValuesArray.size()];
        for (int i = 0; i < leafValuesArray.size(); i++) {
            leafValues[i] = leafValuesArray.get(i).getAsDouble();
        }

        return new ObliviousTree(featureIndices, borders, leafValues, depth);
    }

    /**
     * Predict raw score (before sigmoid).
     */
    public double predictRaw(float[] features) {
        // Only the leaf sum is scaled; the bias is added after. Bias 0.5, leaves 0.2 and -0.1, and
        // scale 2 give (0.2 - 0.1) × 2 + 0.5 = 0.7.
        double sum = 0.0;
        for (ObliviousTree tree : trees) {
            sum += tree.predict(features);
        }
        return sum * scale + bias;
    }

    /**
     * Predict probability [0, 1] by applying sigmoid to raw score.
     */
    public double predictProbability(float[] features) {
        double raw = predictRaw(features);
        return sigmoid(raw);
    }

    /**
     * Batch prediction for multiple samples.
     */
    public double[] predictBatch(float[][] batch) {
        // An empty batch yields an empty array, and results[i] always belongs to batch[i].
        double[] results = new double[batch.length];
        for (int i = 0; i < batch.length; i++) {
            results[i] = predictProbability(batch[i]);
        }
        return results;
    }

    private static double sigmoid(double x) {
        // Math.exp overflows to infinity for very negative x, giving 0.0, and goes to 0 for very
        // positive x, giving 1.0, so finite input never yields NaN.
        return 1.0 / (1.0 + Math.exp(-x));
    }

    public int getFeatureCount() {
        return featureCount;
    }

    public int getTreeCount() {
        return trees.size();
    }

    /**
     * Oblivious decision tree structure.
     * All nodes at the same depth share the same split condition.
     */
    private static final class ObliviousTree {
        /**
         * Level d compares features[featureIndices[d]] with borders[d], and depth is the length of
         * both arrays.
         */
        private final int[] featureIndices;
        private final float[] borders;
        private final double[] leafValues;
        private final int depth;

        ObliviousTree(int[] featureIndices, float[] borders, double[] leafValues, int depth) {
            this.featureIndices = featureIndices;
            this.borders = borders;
            this.leafValues = leafValues;
            this.depth = depth;
        }

        /**
         * Predict using this tree.
         * Starting from root, traverse down using features.
         * The leaf index is computed by interpreting the binary bits
         * from each level's split result.
         */
        double predict(float[] features) {
            int leafIndex = 0;

            for (int d = 0; d < depth; d++) {
                int featureIdx = featureIndices[d];
                float border = borders[d];
                // A featureIdx at or beyond features.length throws ArrayIndexOutOfBoundsException,
                // because nothing checks the bound first.
                float featureValue = features[featureIdx];

                // If feature > border, go right (set bit 1), else go left (bit 0)
                if (featureValue > border) {
                    // A NaN feature fails the test and leaves bit d at 0. With depth 2, passing
                    // level 0 and failing level 1 gives index 0b01 = 1, and passing both gives 3.
                    leafIndex |= (1 << d);
                }
            }

            return leafValues[leafIndex];
        }
    }
}
