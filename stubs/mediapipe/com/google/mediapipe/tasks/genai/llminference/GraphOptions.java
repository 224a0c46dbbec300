// Stand-in for MediaPipe's GraphOptions: the type that the first commit's AutoValue_GraphOptions extends.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class GraphOptions {
  public abstract boolean includeTokenCostCalculator();

  public abstract boolean enableVisionModality();

  public abstract boolean enableAudioModality();

  public abstract static class Builder {
    public abstract Builder setIncludeTokenCostCalculator(boolean includeTokenCostCalculator);

    public abstract Builder setEnableVisionModality(boolean enableVisionModality);

    public abstract Builder setEnableAudioModality(boolean enableAudioModality);

    abstract GraphOptions autoBuild();
  }
}
