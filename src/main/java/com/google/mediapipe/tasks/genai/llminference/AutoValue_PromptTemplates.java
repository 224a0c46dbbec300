/*
 * Holds six non-null template strings in an immutable value object that the nested Builder fills
 * in. Callers set each string through the builder's setters, which reject null at once. autoBuild
 * then checks that all six were set and hands them to the private constructor. Equality and
 * hashing cover all six fields, so two instances built from the same strings compare equal and
 * hash alike.
 */
package com.google.mediapipe.tasks.genai.llminference;

final class AutoValue_PromptTemplates extends PromptTemplates {
  private final String userPrefix;

  private final String userSuffix;

  private final String modelPrefix;

  private final String modelSuffix;

  private final String systemPrefix;

  private final String systemSuffix;

  /**
   * Private, so instances come only from Builder.autoBuild. That method has already checked that
   * no argument is null, which equals and hashCode rely on when they dereference these fields.
   */
  private AutoValue_PromptTemplates(
      String userPrefix,
      String userSuffix,
      String modelPrefix,
      String modelSuffix,
      String systemPrefix,
      String systemSuffix) {
    this.userPrefix = userPrefix;
    this.userSuffix = userSuffix;
    this.modelPrefix = modelPrefix;
    this.modelSuffix = modelSuffix;
    this.systemPrefix = systemPrefix;
    this.systemSuffix = systemSuffix;
  }

  @Override
  public String userPrefix() {
    return userPrefix;
  }

  @Override
  public String userSuffix() {
    return userSuffix;
  }

  @Override
  public String modelPrefix() {
    return modelPrefix;
  }

  @Override
  public String modelSuffix() {
    return modelSuffix;
  }

  @Override
  public String systemPrefix() {
    return systemPrefix;
  }

  @Override
  public String systemSuffix() {
    return systemSuffix;
  }

  @Override
  public String toString() {
    return "PromptTemplates{"
        + "userPrefix=" + userPrefix + ", "
        + "userSuffix=" + userSuffix + ", "
        + "modelPrefix=" + modelPrefix + ", "
        + "modelSuffix=" + modelSuffix + ", "
        + "systemPrefix=" + systemPrefix + ", "
        + "systemSuffix=" + systemSuffix
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any PromptTemplates implementation, not just this class, and reads the other object
    // through its accessors. The two are equal only when all six strings match by String.equals,
    // compared in declaration order with short-circuiting on the first mismatch.
    if (o instanceof PromptTemplates) {
      PromptTemplates that = (PromptTemplates) o;
      return this.userPrefix.equals(that.userPrefix())
          && this.userSuffix.equals(that.userSuffix())
          && this.modelPrefix.equals(that.modelPrefix())
          && this.modelSuffix.equals(that.modelSuffix())
          && this.systemPrefix.equals(that.systemPrefix())
          && this.systemSuffix.equals(that.systemSuffix());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
    // the field's hash, so swapping two field values usually changes the result. Int overflow
    // wraps silently. For example, after the first two steps the value is 1000003 XOR
    // userPrefix.hashCode().
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= userPrefix.hashCode();
    h$ *= 1000003;
    h$ ^= userSuffix.hashCode();
    h$ *= 1000003;
    h$ ^= modelPrefix.hashCode();
    h$ *= 1000003;
    h$ ^= modelSuffix.hashCode();
    h$ *= 1000003;
    h$ ^= systemPrefix.hashCode();
    h$ *= 1000003;
    h$ ^= systemSuffix.hashCode();
    return h$;
  }

  /**
   * Mutable accumulator whose fields all start null, meaning "not yet set"; it is not
   * synchronized.
   */
  static final class Builder extends PromptTemplates.Builder {
    private String userPrefix;
    private String userSuffix;
    private String modelPrefix;
    private String modelSuffix;
    private String systemPrefix;
    private String systemSuffix;
    /**
     * Each setter throws NullPointerException on null, so a null field can only mean "never set",
     * which autoBuild relies on. Calling a setter again overwrites the earlier value, and
     * returning this allows chained calls.
     */
    @Override
    public PromptTemplates.Builder setUserPrefix(String userPrefix) {
      if (userPrefix == null) {
        throw new NullPointerException("Null userPrefix");
      }
      this.userPrefix = userPrefix;
      return this;
    }
    @Override
    public PromptTemplates.Builder setUserSuffix(String userSuffix) {
      if (userSuffix == null) {
        throw new NullPointerException("Null userSuffix");
      }
      this.userSuffix = userSuffix;
      return this;
    }
    @Override
    public PromptTemplates.Builder setModelPrefix(String modelPrefix) {
      if (modelPrefix == null) {
        throw new NullPointerException("Null modelPrefix");
      }
      this.modelPrefix = modelPrefix;
      return this;
    }
    @Override
    public PromptTemplates.Builder setModelSuffix(String modelSuffix) {
      if (modelSuffix == null) {
        throw new NullPointerException("Null modelSuffix");
      }
      this.modelSuffix = modelSuffix;
      return this;
    }
    @Override
    public PromptTemplates.Builder setSystemPrefix(String systemPrefix) {
      if (systemPrefix == null) {
        throw new NullPointerException("Null systemPrefix");
      }
      this.systemPrefix = systemPrefix;
      return this;
    }
    @Override
    public PromptTemplates.Builder setSystemSuffix(String systemSuffix) {
      if (systemSuffix == null) {
        throw new NullPointerException("Null systemSuffix");
      }
      this.systemSuffix = systemSuffix;
      return this;
    }
    @Override
    PromptTemplates autoBuild() {
      // Collects the name of every unset property, each preceded by a space, so one exception
      // reports all gaps together. For example, with only systemPrefix and systemSuffix unset, the
      // message is "Missing required properties: systemPrefix systemSuffix".
      String missing = "";
      if (userPrefix == null) {
        missing += " userPrefix";
      }
      if (userSuffix == null) {
        missing += " userSuffix";
      }
      if (modelPrefix == null) {
        missing += " modelPrefix";
      }
      if (modelSuffix == null) {
        missing += " modelSuffix";
      }
      if (systemPrefix == null) {
        missing += " systemPrefix";
      }
      if (systemSuffix == null) {
        missing += " systemSuffix";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Reads the builder's current values, so the builder stays usable afterwards and later
      // builds reflect any further setter calls.
      return new AutoValue_PromptTemplates(
          this.userPrefix,
          this.userSuffix,
          this.modelPrefix,
          this.modelSuffix,
          this.systemPrefix,
          this.systemSuffix);
    }
  }

}
