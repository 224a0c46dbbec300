/*
 * Immutable value holding one int, the maximum audio sequence length, obtained through the nested
 * Builder. autoBuild is the only caller of the private constructor, and it refuses to build until
 * the setter has run; equality and hashing look only at that int.
 */
package com.google.mediapipe.tasks.genai.llminference;

final class AutoValue_AudioModelOptions extends AudioModelOptions {

  private final int maxAudioSequenceLength;

  private AutoValue_AudioModelOptions(
      int maxAudioSequenceLength) {
    this.maxAudioSequenceLength = maxAudioSequenceLength;
  }

  @Override
  public int maxAudioSequenceLength() {
    return maxAudioSequenceLength;
  }

  @Override
  public String toString() {
    return "AudioModelOptions{"
        + "maxAudioSequenceLength=" + maxAudioSequenceLength
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AudioModelOptions) {
      AudioModelOptions that = (AudioModelOptions) o;
      return this.maxAudioSequenceLength == that.maxAudioSequenceLength();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Starting from 1 * 1000003, the hash comes down to 1000003 XOR the length, so equal lengths
    // always hash alike.
    h$ ^= maxAudioSequenceLength;
    return h$;
  }

  static final class Builder extends AudioModelOptions.Builder {
    private int maxAudioSequenceLength;
    /**
     * Bit 1 records that the length was set, because 0 would otherwise look the same as an unset
     * int.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public AudioModelOptions.Builder setMaxAudioSequenceLength(int maxAudioSequenceLength) {
      this.maxAudioSequenceLength = maxAudioSequenceLength;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    AudioModelOptions autoBuild() {
      // A Builder whose setter was never called still holds 0 here, and it throws rather than
      // build with that value.
      if (set$0 != (byte) 1) {
        throw new IllegalStateException("Missing required properties: maxAudioSequenceLength");
      }
      return new AutoValue_AudioModelOptions(
          this.maxAudioSequenceLength);
    }
  }

}
