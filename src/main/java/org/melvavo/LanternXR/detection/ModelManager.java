/*
 * Owns the one CatBoostModel used for scoring and runs predictions asynchronously on a single
 * daemon thread. The constructor and reload call loadModel on the caller's thread. loadModel finds
 * the configured file in the data folder's models directory, copies the bundled resource there if
 * the file is missing, and parses it. The volatile ready flag gates every prediction. It is
 * cleared before each load, set only after a successful parse, and cleared again by shutdown, so
 * callers get 0.0 or an empty array instead of an exception when no model is usable.
 */
package org.melvavo.LanternXR.detection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.melvavo.LanternXR.LanternXR;
import org.melvavo.LanternXR.config.ConfigManager;
import org.melvavo.LanternXR.model.MiningData;

public final class ModelManager {

    /**
     * predict scores a sample only when toFeatureArray returns exactly this many values; any other
     * length scores 0.0.
     */
    private static final int FEATURE_COUNT = 19;
    /**
     * Classpath location of the bundled model, which is copied out when the configured file is
     * absent.
     */
    private static final String EMBEDDED_MODEL = "models/xray_detector.json";

    private final LanternXR plugin;
    private final ConfigManager config;
    private final ExecutorService executor;

    private CatBoostModel model;
    private String loadedModelName;
    /**
     * Written by loadModel and shutdown and read by callers on other threads, hence volatile.
     */
    private volatile boolean ready;

    public ModelManager(LanternXR plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
        // With one worker, predictions run one at a time in submission order. The daemon flag
        // keeps the thread from holding the JVM open.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "LanternXR-Inference");
            t.setDaemon(true);
            return t;
        });

        // Construction blocks until the model has been read or the attempt has failed.
        loadModel();
    }

    public void reload() {
        ready = false;
        loadModel();
    }

    private void loadModel() {
        // Cleared first so that predictions made during a reload, or after a failed one, return
        // 0.0 even while model still holds the earlier instance.
        ready = false;

        File modelsDir = new File(plugin.getDataFolder(), "models");
        if (!modelsDir.exists()) {
            modelsDir.mkdirs();
        }

        // Try loading from plugin folder
        String modelName = config.getModelName();
        // Map an .onnx config value to the .json model
        if (modelName.endsWith(".onnx")) {
            // replace changes every occurrence, so xray_detector.onnx becomes xray_detector.json.
            // Other names are used as given.
            modelName = modelName.replace(".onnx", ".json");
        }
        File modelFile = new File(modelsDir, modelName);

        if (!modelFile.exists()) {
            // Try extracting embedded model to plugin folder
            if (extractEmbeddedModel(modelFile)) {
                plugin.getLogger().info("Extracted embedded model to: " + modelFile.getName());
            } else {
                plugin.getLogger().warning("Model file not found: " + modelFile.getAbsolutePath());
                plugin.getLogger().warning("Please place a .json model file in the models folder");
                return;
            }
        }

        try {
            // An IOException leaves ready false. Runtime exceptions from malformed JSON are not
            // caught here and reach the caller of the constructor or reload.
            model = CatBoostModel.loadFromFile(modelFile.toPath());
            loadedModelName = modelFile.getName();
            ready = true;

            plugin.getLogger().info("Model loaded: " + loadedModelName
                    + " (" + model.getTreeCount() + " trees)");

        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load model", e);
        }
    }

    private boolean extractEmbeddedModel(File targetFile) {
        try (InputStream is = plugin.getClass().getClassLoader().getResourceAsStream(EMBEDDED_MODEL)) {
            if (is == null) {
                return false;
            }
            // Without REPLACE_EXISTING, Files.copy would fail if the target appeared after the
            // exists check.
            Files.copy(is, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to extract embedded model", e);
            return false;
        }
    }

    public CompletableFuture<Float> predict(MiningData data) {
        // This check runs on the caller's thread. A shutdown after it leaves model null, and the
        // catch below turns the resulting exception into 0.0.
        if (!ready) {
            return CompletableFuture.completedFuture(0.0f);
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                float[] features = data.toFeatureArray();
                if (features.length != FEATURE_COUNT) {
                    return 0.0f;
                }

                double probability = model.predictProbability(features);
                return (float) probability;

            } catch (Exception e) {
                // Without debug mode a failure is silent and looks the same as a genuine 0.0
                // score.
                if (config.isDebugMode()) {
                    plugin.getLogger().log(Level.WARNING, "Prediction failed", e);
                }
                return 0.0f;
            }
        }, executor);
    }

    public CompletableFuture<float[]> predictBatch(MiningData[] dataArray) {
        if (!ready || dataArray.length == 0) {
            return CompletableFuture.completedFuture(new float[0]);
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                float[][] input = new float[dataArray.length][];
                for (int i = 0; i < dataArray.length; i++) {
                    // Unlike predict, rows are not checked against FEATURE_COUNT. A row too short
                    // for some split index throws, and the whole batch then returns zeros.
                    input[i] = dataArray[i].toFeatureArray();
                }

                double[] results = model.predictBatch(input);
                float[] predictions = new float[results.length];
                for (int i = 0; i < results.length; i++) {
                    predictions[i] = (float) results[i];
                }

                return predictions;

            } catch (Exception e) {
                if (config.isDebugMode()) {
                    plugin.getLogger().log(Level.WARNING, "Batch prediction failed", e);
                }
                return new float[dataArray.length];
            }
        }, executor);
    }

    public void shutdown() {
        // ready is cleared first so that new calls stop before the executor refuses tasks. Queued
        // work gets five seconds before shutdownNow interrupts it.
        ready = false;
        model = null;
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public String getLoadedModelName() {
        return loadedModelName;
    }

}
