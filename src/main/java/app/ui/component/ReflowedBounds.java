/*
 * Holds a rectangle as four percentages (x, y, width and height) with value equality, hashing and
 * a readable string form.
 */
package app.ui.component;

public final class ReflowedBounds {
  public final float xPercent, yPercent, widthPercent, heightPercent;

  public ReflowedBounds(float xPercent, float yPercent, float widthPercent, float heightPercent) {
    this.xPercent = xPercent;
    this.yPercent = yPercent;
    this.widthPercent = widthPercent;
    this.heightPercent = heightPercent;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ReflowedBounds)) return false;
    ReflowedBounds that = (ReflowedBounds) o;
    // Float.compare is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f. This
    // keeps equals consistent with Float.hashCode.
    return Float.compare(xPercent, that.xPercent) == 0 &&
           Float.compare(yPercent, that.yPercent) == 0 &&
           Float.compare(widthPercent, that.widthPercent) == 0 &&
           Float.compare(heightPercent, that.heightPercent) == 0;
  }

  @Override
  public int hashCode() {
    // Folds the four field hashes together in field order, multiplying by 31 at each step.
    int result = Float.hashCode(xPercent);
    result = 31 * result + Float.hashCode(yPercent);
    result = 31 * result + Float.hashCode(widthPercent);
    result = 31 * result + Float.hashCode(heightPercent);
    return result;
  }

  @Override
  public String toString() {
    return "ReflowedBounds(xPercent=" + xPercent + ", yPercent=" + yPercent + ", widthPercent=" + widthPercent + ", heightPercent=" + heightPercent + ")";
  }
}
