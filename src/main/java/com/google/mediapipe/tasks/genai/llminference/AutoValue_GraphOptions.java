/*
 * Immutable triple of boolean switches (token cost calculator, vision modality, audio modality)
 * built through the nested Builder. Each setter stores its flag and sets its own bit in a mask.
 * autoBuild constructs the value only once all three bits are present, and otherwise it names
 * every missing flag. Equality compares against any GraphOptions through its accessors, and the
 * hash mixes the three flags in declaration order.
 */
package com.google.mediapipe.tasks.genai.llminference;

final class AutoValue_GraphOptions extends GraphOptions {

  private final boolean includeTokenCostCalculator;

  private final boolean enableVisionModality;

  private final boolean enableAudioModality;

  private AutoValue_GraphOptions(
      boolean includeTokenCostCalculator,
      boolean enableVisionModality,
      boolean enableAudioModality) {
    this.includeTokenCostCalculator = includeTokenCostCalculator;
    this.enableVisionModality = enableVisionModality;
    this.enableAudioModality = enableAudioModality;
  }

  @Override
  public boolean includeTokenCostCalculator() {
    return includeTokenCostCalculator;
  }

  @Override
  public boolean enableVisionModality() {
    return enableVisionModality;
  }

  @Override
  public boolean enableAudioModality() {
    return enableAudioModality;
  }

  @Override
  public String toString() {
    return "GraphOptions{"
        + "includeTokenCostCalculator=" + includeTokenCostCalculator + ", "
        + "enableVisionModality=" + enableVisionModality + ", "
        + "enableAudioModality=" + enableAudioModality
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Comparing through the accessors of the abstract type lets this instance equal any
    // GraphOptions implementation that has the same three flags.
    if (o instanceof GraphOptions) {
      GraphOptions that = (GraphOptions) o;
      return this.includeTokenCostCalculator == that.includeTokenCostCalculator()
          && this.enableVisionModality == that.enableVisionModality()
          && this.enableAudioModality == that.enableAudioModality();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false. The running hash is
    // multiplied by 1000003 before each XOR, so the order of the fields affects the result.
    h$ ^= includeTokenCostCalculator ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enableVisionModality ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= enableAudioModality ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends GraphOptions.Builder {
    private boolean includeTokenCostCalculator;
    private boolean enableVisionModality;
    private boolean enableAudioModality;
    /**
     * Bits 1, 2 and 4 mark the three flags as set, since an unset boolean would otherwise look the
     * same as an explicit false.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public GraphOptions.Builder setIncludeTokenCostCalculator(boolean includeTokenCostCalculator) {
      this.includeTokenCostCalculator = includeTokenCostCalculator;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public GraphOptions.Builder setEnableVisionModality(boolean enableVisionModality) {
      this.enableVisionModality = enableVisionModality;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public GraphOptions.Builder setEnableAudioModality(boolean enableAudioModality) {
      this.enableAudioModality = enableAudioModality;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    GraphOptions autoBuild() {
      // 7 means all three bits are set. For example, after only setIncludeTokenCostCalculator the
      // mask is 1, and the message reads "Missing required properties: enableVisionModality
      // enableAudioModality".
      if (set$0 != (byte) 7) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & (byte) 1) == 0) {
          missing.append(" includeTokenCostCalculator");
        }
        if ((set$0 & (byte) 2) == 0) {
          missing.append(" enableVisionModality");
        }
        if ((set$0 & (byte) 4) == 0) {
          missing.append(" enableAudioModality");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GraphOptions(
          this.includeTokenCostCalculator,
          this.enableVisionModality,
          this.enableAudioModality);
    }
  }

}
