// Stand-in for MediaPipe's LlmInferenceSession: only the options types that the first commit's
// AutoValue_LlmInferenceSession_LlmInferenceSessionOptions extends.
package com.google.mediapipe.tasks.genai.llminference;

import java.util.Optional;

public final class LlmInferenceSession {

  /**
   * This stub has only the private constructor and the options types, so it cannot create sessions
   * or generate text, unlike MediaPipe's class, which does both.
   */
  private LlmInferenceSession() {}

  public abstract static class LlmInferenceSessionOptions {
    public abstract int topK();

    public abstract float topP();

    public abstract float temperature();

    public abstract int randomSeed();

    public abstract Optional<String> loraPath();

    public abstract Optional<GraphOptions> graphOptions();

    public abstract Optional<Long> constraintHandle();

    public abstract Optional<PromptTemplates> promptTemplates();

    public abstract Builder toBuilder();

    public abstract static class Builder {
      public abstract Builder setTopK(int topK);

      public abstract Builder setTopP(float topP);

      public abstract Builder setTemperature(float temperature);

      public abstract Builder setRandomSeed(int randomSeed);

      public abstract Builder setLoraPath(String value);

      public abstract Builder setGraphOptions(GraphOptions value);

      public abstract Builder setConstraintHandle(long value);

      public abstract Builder setPromptTemplates(PromptTemplates value);

      abstract LlmInferenceSessionOptions autoBuild();
    }
  }
}
