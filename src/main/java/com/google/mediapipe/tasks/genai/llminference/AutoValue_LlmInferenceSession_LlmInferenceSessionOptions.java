/*
 * Immutable per-session sampling settings (top-k, top-p, temperature and random seed) plus four
 * optional extras: a LoRA path, graph options, a constraint handle and prompt templates. The
 * nested Builder tracks the four primitives in a bit mask and starts the extras at Optional.empty,
 * so autoBuild demands only the primitives. toBuilder copies a built value into a fresh Builder
 * with every primitive already marked set, so a caller can change one field and rebuild. Equality
 * and hashing cover all eight fields in declaration order.
 */
package com.google.mediapipe.tasks.genai.llminference;

import java.util.Optional;

final class AutoValue_LlmInferenceSession_LlmInferenceSessionOptions
    extends LlmInferenceSession.LlmInferenceSessionOptions {

  private final int topK;

  private final float topP;

  private final float temperature;

  private final int randomSeed;

  /**
   * equals and hashCode call methods on the four Optional fields without null checks. The Builder
   * starts them at Optional.empty() and wraps set values with Optional.of.
   */
  private final Optional<String> loraPath;

  private final Optional<GraphOptions> graphOptions;

  private final Optional<Long> constraintHandle;

  private final Optional<PromptTemplates> promptTemplates;

  private AutoValue_LlmInferenceSession_LlmInferenceSessionOptions(
      int topK,
      float topP,
      float temperature,
      int randomSeed,
      Optional<String> loraPath,
      Optional<GraphOptions> graphOptions,
      Optional<Long> constraintHandle,
      Optional<PromptTemplates> promptTemplates) {
    this.topK = topK;
    this.topP = topP;
    this.temperature = temperature;
    this.randomSeed = randomSeed;
    this.loraPath = loraPath;
    this.graphOptions = graphOptions;
    this.constraintHandle = constraintHandle;
    this.promptTemplates = promptTemplates;
  }

  @Override
  public int topK() {
    return topK;
  }

  @Override
  public float topP() {
    return topP;
  }

  @Override
  public float temperature() {
    return temperature;
  }

  @Override
  public int randomSeed() {
    return randomSeed;
  }

  @Override
  public Optional<String> loraPath() {
    return loraPath;
  }

  @Override
  public Optional<GraphOptions> graphOptions() {
    return graphOptions;
  }

  @Override
  public Optional<Long> constraintHandle() {
    return constraintHandle;
  }

  @Override
  public Optional<PromptTemplates> promptTemplates() {
    return promptTemplates;
  }

  @Override
  public String toString() {
    return "LlmInferenceSessionOptions{"
        + "topK=" + topK + ", "
        + "topP=" + topP + ", "
        + "temperature=" + temperature + ", "
        + "randomSeed=" + randomSeed + ", "
        + "loraPath=" + loraPath + ", "
        + "graphOptions=" + graphOptions + ", "
        + "constraintHandle=" + constraintHandle + ", "
        + "promptTemplates=" + promptTemplates
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LlmInferenceSession.LlmInferenceSessionOptions) {
      LlmInferenceSession.LlmInferenceSessionOptions that = (LlmInferenceSession.LlmInferenceSessionOptions) o;
      // Floats are compared by their int bits, as Float.equals does, so two NaN values count as
      // equal while 0.0f and -0.0f do not.
      return this.topK == that.topK()
          && Float.floatToIntBits(this.topP) == Float.floatToIntBits(that.topP())
          && Float.floatToIntBits(this.temperature) == Float.floatToIntBits(that.temperature())
          && this.randomSeed == that.randomSeed()
          && this.loraPath.equals(that.loraPath())
          && this.graphOptions.equals(that.graphOptions())
          && this.constraintHandle.equals(that.constraintHandle())
          && this.promptTemplates.equals(that.promptTemplates());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Each field is mixed in by multiplying the running hash by 1000003 and then XOR-ing the
    // field's hash. Floats go through floatToIntBits so the hash agrees with the bitwise equality
    // above.
    h$ ^= topK;
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(topP);
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(temperature);
    h$ *= 1000003;
    h$ ^= randomSeed;
    h$ *= 1000003;
    h$ ^= loraPath.hashCode();
    h$ *= 1000003;
    h$ ^= graphOptions.hashCode();
    h$ *= 1000003;
    h$ ^= constraintHandle.hashCode();
    h$ *= 1000003;
    h$ ^= promptTemplates.hashCode();
    return h$;
  }

  @Override
  public LlmInferenceSession.LlmInferenceSessionOptions.Builder toBuilder() {
    // The copy constructor marks every primitive as set, so the returned Builder can build
    // immediately or after changing only some fields.
    return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions.Builder(this);
  }

  static final class Builder extends LlmInferenceSession.LlmInferenceSessionOptions.Builder {
    private int topK;
    private float topP;
    private float temperature;
    private int randomSeed;
    private Optional<String> loraPath = Optional.empty();
    private Optional<GraphOptions> graphOptions = Optional.empty();
    private Optional<Long> constraintHandle = Optional.empty();
    private Optional<PromptTemplates> promptTemplates = Optional.empty();
    /**
     * Bits 1, 2, 4 and 8 mark topK, topP, temperature and randomSeed as set. The Optional fields
     * need no bit because empty is an accepted final value.
     */
    private byte set$0;
    Builder() {
    }
    Builder(LlmInferenceSession.LlmInferenceSessionOptions source) {
      this.topK = source.topK();
      this.topP = source.topP();
      this.temperature = source.temperature();
      this.randomSeed = source.randomSeed();
      this.loraPath = source.loraPath();
      this.graphOptions = source.graphOptions();
      this.constraintHandle = source.constraintHandle();
      this.promptTemplates = source.promptTemplates();
      // 15 is all four bits, so a Builder copied from a built value passes the check in autoBuild
      // without any setter being called.
      set$0 = (byte) 15;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTopK(int topK) {
      this.topK = topK;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTopP(float topP) {
      this.topP = topP;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setTemperature(float temperature) {
      this.temperature = temperature;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setRandomSeed(int randomSeed) {
      this.randomSeed = randomSeed;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setLoraPath(String value) {
      // Optional.of throws NullPointerException on null, so a null argument fails at this call
      // rather than at build time. To leave a value absent, don't call the setter.
      this.loraPath = Optional.of(value);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setGraphOptions(GraphOptions value) {
      this.graphOptions = Optional.of(value);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setConstraintHandle(long value) {
      // The long is boxed into Optional<Long>, so equality compares the handle by value.
      this.constraintHandle = Optional.of(value);
      return this;
    }
    @Override
    public LlmInferenceSession.LlmInferenceSessionOptions.Builder setPromptTemplates(PromptTemplates value) {
      this.promptTemplates = Optional.of(value);
      return this;
    }
    @Override
    LlmInferenceSession.LlmInferenceSessionOptions autoBuild() {
      // For example, after only setTopK and setTemperature the mask is 1 | 4 = 5, not 15, and the
      // exception reads "Missing required properties: topP randomSeed".
      if (set$0 != (byte) 15) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & (byte) 1) == 0) {
          missing.append(" topK");
        }
        if ((set$0 & (byte) 2) == 0) {
          missing.append(" topP");
        }
        if ((set$0 & (byte) 4) == 0) {
          missing.append(" temperature");
        }
        if ((set$0 & (byte) 8) == 0) {
          missing.append(" randomSeed");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LlmInferenceSession_LlmInferenceSessionOptions(
          this.topK,
          this.topP,
          this.temperature,
          this.randomSeed,
          this.loraPath,
          this.graphOptions,
          this.constraintHandle,
          this.promptTemplates);
    }
  }

}
