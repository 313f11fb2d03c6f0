package unnamed;

final public class Localizer {

  /** Returns the given string unchanged. */
  public static String localize(String string) {
    return string;
  }
}
