/*
 * Immutable engine-level configuration: model path, token limit, image limit, top-k ceiling, the
 * list of LoRA ranks, and optional vision, audio and backend settings. The nested Builder tracks
 * required fields in two ways: the three ints set bits in a mask, while modelPath and
 * supportedLoraRanks count as set once non-null, and their setters reject null up front. autoBuild
 * checks both kinds together and lists every missing name before the private constructor runs.
 * toBuilder seeds a fresh Builder from a built value, and equality and hashing cover all eight
 * fields.
 */
package com.google.mediapipe.tasks.genai.llminference;

import java.util.List;
import java.util.Optional;

final class AutoValue_LlmInference_LlmInferenceOptions extends LlmInference.LlmInferenceOptions {

  private final String modelPath;

  private final int maxTokens;

  private final int maxNumImages;

  private final int maxTopK;

  /**
   * The list is kept exactly as passed to the Builder, with no copy made here, so equality and the
   * hash follow that list's contents through List.equals and List.hashCode.
   */
  private final List<Integer> supportedLoraRanks;

  private final Optional<VisionModelOptions> visionModelOptions;

  private final Optional<AudioModelOptions> audioModelOptions;

  private final Optional<LlmInference.Backend> preferredBackend;

  private AutoValue_LlmInference_LlmInferenceOptions(
      String modelPath,
      int maxTokens,
      int maxNumImages,
      int maxTopK,
      List<Integer> supportedLoraRanks,
      Optional<VisionModelOptions> visionModelOptions,
      Optional<AudioModelOptions> audioModelOptions,
      Optional<LlmInference.Backend> preferredBackend) {
    this.modelPath = modelPath;
    this.maxTokens = maxTokens;
    this.maxNumImages = maxNumImages;
    this.maxTopK = maxTopK;
    this.supportedLoraRanks = supportedLoraRanks;
    this.visionModelOptions = visionModelOptions;
    this.audioModelOptions = audioModelOptions;
    this.preferredBackend = preferredBackend;
  }

  @Override
  public String modelPath() {
    return modelPath;
  }

  @Override
  public int maxTokens() {
    return maxTokens;
  }

  @Override
  public int maxNumImages() {
    return maxNumImages;
  }

  @Override
  public int maxTopK() {
    return maxTopK;
  }

  @Override
  public List<Integer> supportedLoraRanks() {
    return supportedLoraRanks;
  }

  @Override
  public Optional<VisionModelOptions> visionModelOptions() {
    return visionModelOptions;
  }

  @Override
  public Optional<AudioModelOptions> audioModelOptions() {
    return audioModelOptions;
  }

  @Override
  public Optional<LlmInference.Backend> preferredBackend() {
    return preferredBackend;
  }

  @Override
  public String toString() {
    return "LlmInferenceOptions{"
        + "modelPath=" + modelPath + ", "
        + "maxTokens=" + maxTokens + ", "
        + "maxNumImages=" + maxNumImages + ", "
        + "maxTopK=" + maxTopK + ", "
        + "supportedLoraRanks=" + supportedLoraRanks + ", "
        + "visionModelOptions=" + visionModelOptions + ", "
        + "audioModelOptions=" + audioModelOptions + ", "
        + "preferredBackend=" + preferredBackend
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Comparing through the accessors of the abstract type lets any LlmInferenceOptions
    // implementation with equal fields match. autoBuild guarantees modelPath and the list are
    // non-null, so calling equals on them does not throw here.
    if (o instanceof LlmInference.LlmInferenceOptions) {
      LlmInference.LlmInferenceOptions that = (LlmInference.LlmInferenceOptions) o;
      return this.modelPath.equals(that.modelPath())
          && this.maxTokens == that.maxTokens()
          && this.maxNumImages == that.maxNumImages()
          && this.maxTopK == that.maxTopK()
          && this.supportedLoraRanks.equals(that.supportedLoraRanks())
          && this.visionModelOptions.equals(that.visionModelOptions())
          && this.audioModelOptions.equals(that.audioModelOptions())
          && this.preferredBackend.equals(that.preferredBackend());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Uses the same mixing as the other option types: multiply by 1000003, then XOR the next
    // field's hash, in declaration order.
    h$ ^= modelPath.hashCode();
    h$ *= 1000003;
    h$ ^= maxTokens;
    h$ *= 1000003;
    h$ ^= maxNumImages;
    h$ *= 1000003;
    h$ ^= maxTopK;
    h$ *= 1000003;
    h$ ^= supportedLoraRanks.hashCode();
    h$ *= 1000003;
    h$ ^= visionModelOptions.hashCode();
    h$ *= 1000003;
    h$ ^= audioModelOptions.hashCode();
    h$ *= 1000003;
    h$ ^= preferredBackend.hashCode();
    return h$;
  }

  @Override
  public LlmInference.LlmInferenceOptions.Builder toBuilder() {
    return new AutoValue_LlmInference_LlmInferenceOptions.Builder(this);
  }

  static final class Builder extends LlmInference.LlmInferenceOptions.Builder {
    /**
     * modelPath and supportedLoraRanks have no mask bit. A null in either field is what marks it
     * as unset.
     */
    private String modelPath;
    private int maxTokens;
    private int maxNumImages;
    private int maxTopK;
    private List<Integer> supportedLoraRanks;
    private Optional<VisionModelOptions> visionModelOptions = Optional.empty();
    private Optional<AudioModelOptions> audioModelOptions = Optional.empty();
    private Optional<LlmInference.Backend> preferredBackend = Optional.empty();
    /**
     * Bits 1, 2 and 4 mark maxTokens, maxNumImages and maxTopK as set, since 0 would otherwise
     * look the same as an unset int.
     */
    private byte set$0;
    Builder() {
    }
    Builder(LlmInference.LlmInferenceOptions source) {
      this.modelPath = source.modelPath();
      this.maxTokens = source.maxTokens();
      this.maxNumImages = source.maxNumImages();
      this.maxTopK = source.maxTopK();
      this.supportedLoraRanks = source.supportedLoraRanks();
      this.visionModelOptions = source.visionModelOptions();
      this.audioModelOptions = source.audioModelOptions();
      this.preferredBackend = source.preferredBackend();
      // 7 covers the three int bits only. The two reference fields come from the source and are
      // checked for null again in autoBuild.
      set$0 = (byte) 7;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setModelPath(String modelPath) {
      // Null is rejected when set rather than at build time, so the exception points at the call
      // that passed it.
      if (modelPath == null) {
        throw new NullPointerException("Null modelPath");
      }
      this.modelPath = modelPath;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setMaxTokens(int maxTokens) {
      this.maxTokens = maxTokens;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setMaxNumImages(int maxNumImages) {
      this.maxNumImages = maxNumImages;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setMaxTopK(int maxTopK) {
      this.maxTopK = maxTopK;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setSupportedLoraRanks(List<Integer> supportedLoraRanks) {
      if (supportedLoraRanks == null) {
        throw new NullPointerException("Null supportedLoraRanks");
      }
      this.supportedLoraRanks = supportedLoraRanks;
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setVisionModelOptions(VisionModelOptions value) {
      // Optional.of throws NullPointerException on a null argument. Leaving the setter uncalled
      // keeps the field at Optional.empty().
      this.visionModelOptions = Optional.of(value);
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setAudioModelOptions(AudioModelOptions value) {
      this.audioModelOptions = Optional.of(value);
      return this;
    }
    @Override
    public LlmInference.LlmInferenceOptions.Builder setPreferredBackend(LlmInference.Backend value) {
      this.preferredBackend = Optional.of(value);
      return this;
    }
    @Override
    LlmInference.LlmInferenceOptions autoBuild() {
      // Both kinds of requirement are checked at once. For example, a Builder with only
      // setModelPath and setMaxTokens called has mask 1 and a null list, so the message reads
      // "Missing required properties: maxNumImages maxTopK supportedLoraRanks".
      if (set$0 != (byte) 7
          || this.modelPath == null
          || this.supportedLoraRanks == null) {
        StringBuilder missing = new StringBuilder();
        if (this.modelPath == null) {
          missing.append(" modelPath");
        }
        if ((set$0 & (byte) 1) == 0) {
          missing.append(" maxTokens");
        }
        if ((set$0 & (byte) 2) == 0) {
          missing.append(" maxNumImages");
        }
        if ((set$0 & (byte) 4) == 0) {
          missing.append(" maxTopK");
        }
        if (this.supportedLoraRanks == null) {
          missing.append(" supportedLoraRanks");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LlmInference_LlmInferenceOptions(
          this.modelPath,
          this.maxTokens,
          this.maxNumImages,
          this.maxTopK,
          this.supportedLoraRanks,
          this.visionModelOptions,
          this.audioModelOptions,
          this.preferredBackend);
    }
  }

}
