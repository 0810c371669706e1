package aquintos.commonresources.utils;

import java.util.Locale;

/**
 * Stand-in for the host's named HTML colors: the color keywords of CSS 2.1 with their RGB values.
 */
public enum HTMLColor {

  BLACK(0x000000), SILVER(0xC0C0C0), GRAY(0x808080), WHITE(0xFFFFFF), MAROON(0x800000),
  RED(0xFF0000), PURPLE(0x800080), FUCHSIA(0xFF00FF), GREEN(0x008000), LIME(0x00FF00),
  OLIVE(0x808000), YELLOW(0xFFFF00), NAVY(0x000080), BLUE(0x0000FF), TEAL(0x008080),
  AQUA(0x00FFFF), ORANGE(0xFFA500);

  private final int _rgb;

  HTMLColor(int rgb) {
    _rgb = rgb;
  }

  /**
   * @return the color as 0xRRGGBB
   */
  public int getRgb() {
    return _rgb;
  }

  /**
   * @return the color of the name (in any case), null for an unknown name
   */
  public static HTMLColor getByName(String name) {
    if (name == null) {
      return null;
    }
    try {
      return valueOf(name.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
