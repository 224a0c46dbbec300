// Stand-in for MediaPipe's LlmInference (com.google.mediapipe:tasks-genai), which no registry here
// serves: the options types the first commit's AutoValue_ classes extend, and a plain stand-in for
// the native LLM engine, which can't run on this machine. It answers from the prompt alone.
package com.google.mediapipe.tasks.genai.llminference;

import android.content.Context;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class LlmInference implements AutoCloseable {

  private final LlmInferenceOptions options;
  private final String modelName;
  private boolean closed;

  private LlmInference(LlmInferenceOptions options) {
    this.options = options;
    this.modelName = new File(options.modelPath()).getName();
  }

  /** Refuses a model file that is missing or empty, as the real engine fails to load it. */
  public static LlmInference createFromOptions(Context context, LlmInferenceOptions options) {
    File model = new File(options.modelPath());
    if (!model.isFile() || model.length() == 0) {
      throw new IllegalStateException("Failed to load model file: " + options.modelPath());
    }
    return new LlmInference(options);
  }

  /** Answers with text made from the prompt, at most maxTokens words. */
  public String generateResponse(String prompt) {
    if (closed) {
      throw new IllegalStateException("LlmInference is closed");
    }
    String[] words = prompt.trim().split("\\s+");
    StringBuilder reply = new StringBuilder("[" + modelName + "]");
    for (int i = 0; i < words.length && i + 1 < options.maxTokens(); i++) {
      reply.append(" ").append(words[i]);
    }
    return reply.toString();
  }

  @Override
  public void close() {
    closed = true;
  }

  public enum Backend { DEFAULT, CPU, GPU }

  public abstract static class LlmInferenceOptions {
    public abstract String modelPath();

    public abstract int maxTokens();

    public abstract int maxNumImages();

    public abstract int maxTopK();

    public abstract List<Integer> supportedLoraRanks();

    public abstract Optional<VisionModelOptions> visionModelOptions();

    public abstract Optional<AudioModelOptions> audioModelOptions();

    public abstract Optional<Backend> preferredBackend();

    public abstract Builder toBuilder();

    /** A builder whose required values other than the model path and max tokens have defaults. */
    public static Builder builder() {
      return new AutoValue_LlmInference_LlmInferenceOptions.Builder()
          .setMaxNumImages(0)
          .setMaxTopK(40)
          .setSupportedLoraRanks(Collections.emptyList());
    }

    public abstract static class Builder {
      public abstract Builder setModelPath(String modelPath);

      public abstract Builder setMaxTokens(int maxTokens);

      public abstract Builder setMaxNumImages(int maxNumImages);

      public abstract Builder setMaxTopK(int maxTopK);

      public abstract Builder setSupportedLoraRanks(List<Integer> supportedLoraRanks);

      public abstract Builder setVisionModelOptions(VisionModelOptions value);

      public abstract Builder setAudioModelOptions(AudioModelOptions value);

      public abstract Builder setPreferredBackend(Backend value);

      abstract LlmInferenceOptions autoBuild();

      public final LlmInferenceOptions build() {
        return autoBuild();
      }
    }
  }
}
