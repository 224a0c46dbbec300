// Stand-in for MediaPipe's AudioModelOptions: the type that the first commit's AutoValue_AudioModelOptions extends.
package com.google.mediapipe.tasks.genai.llminference;

public abstract class AudioModelOptions {
  public abstract int maxAudioSequenceLength();

  public abstract static class Builder {
    public abstract Builder setMaxAudioSequenceLength(int maxAudioSequenceLength);

    abstract AudioModelOptions autoBuild();
  }
}
