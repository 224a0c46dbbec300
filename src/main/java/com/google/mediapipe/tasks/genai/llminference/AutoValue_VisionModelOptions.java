/*
 * Holds two optional path strings in an immutable value object that the nested Builder fills in.
 * Both paths start as Optional.empty() in the builder, and each setter wraps its argument with
 * Optional.of. autoBuild passes both to the private constructor without further checks, so a path
 * that was never set stays empty. Equality and hashing compare the Optional wrappers themselves.
 */
package com.google.mediapipe.tasks.genai.llminference;

import java.util.Optional;

final class AutoValue_VisionModelOptions extends VisionModelOptions {

  private final Optional<String> encoderPath;

  private final Optional<String> adapterPath;

  private AutoValue_VisionModelOptions(
      Optional<String> encoderPath,
      Optional<String> adapterPath) {
    this.encoderPath = encoderPath;
    this.adapterPath = adapterPath;
  }

  @Override
  public Optional<String> getEncoderPath() {
    return encoderPath;
  }

  @Override
  public Optional<String> getAdapterPath() {
    return adapterPath;
  }

  @Override
  public String toString() {
    return "VisionModelOptions{"
        + "encoderPath=" + encoderPath + ", "
        + "adapterPath=" + adapterPath
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof VisionModelOptions) {
      VisionModelOptions that = (VisionModelOptions) o;
      return this.encoderPath.equals(that.getEncoderPath())
          && this.adapterPath.equals(that.getAdapterPath());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same scheme as elsewhere: start at 1, then multiply by 1000003 and XOR in each field's hash,
    // encoderPath first.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= encoderPath.hashCode();
    h$ *= 1000003;
    h$ ^= adapterPath.hashCode();
    return h$;
  }

  static final class Builder extends VisionModelOptions.Builder {
    /**
     * Defaulting to empty means autoBuild needs no missing-property check and the accessors never
     * return null.
     */
    private Optional<String> encoderPath = Optional.empty();
    private Optional<String> adapterPath = Optional.empty();
    @Override
    public VisionModelOptions.Builder setEncoderPath(String encoderPath) {
      // Optional.of throws NullPointerException on null, so to leave a path absent, skip this
      // setter instead of passing null.
      this.encoderPath = Optional.of(encoderPath);
      return this;
    }
    @Override
    public VisionModelOptions.Builder setAdapterPath(String adapterPath) {
      this.adapterPath = Optional.of(adapterPath);
      return this;
    }
    @Override
    VisionModelOptions autoBuild() {
      return new AutoValue_VisionModelOptions(
          this.encoderPath,
          this.adapterPath);
    }
  }

}
