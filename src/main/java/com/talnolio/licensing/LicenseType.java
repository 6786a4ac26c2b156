/*
 * Enumerates the two license kinds, each with a numeric code, a display name and a lease duration,
 * and maps codes and names back to constants.
 */
package com.talnolio.licensing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum LicenseType {

  LS_FLOATING(0),
  LS_MANAGED(1)
  ;

  /**
   * Filled once by the static block below; fromCode returns null for any code not listed, such as
   * 2.
   */
  private static final Map<Integer, LicenseType> map = new HashMap<Integer, LicenseType>();

  static {
    for (LicenseType t : values()) {
      map.put(t.code, t);
    }
  }

  private Integer code;

  private LicenseType(Integer code) {
    this.code = code;
  }

  public Integer getCode() {
    return code;
  }

  public Integer getLeaseDuration() {
    // Managed gives 60 and floating gives 1.
    return (this == LS_MANAGED) ? 60 : 1;
  }

  public String getName() {
    return (this == LS_MANAGED) ? "managed" : "floating";
  }

  public static Set<Integer> getCodes() {
    return map.keySet();
  }

  public static LicenseType fromCode(Integer code) {
    return map.get(code);
  }

  public static LicenseType fromName(String name) {
    // An evaluation name is treated as managed; any other name, including null or an unknown
    // string, falls back to floating.
    if ("managed".equals(name) || "evaluation".equals(name)) return LS_MANAGED;
    return LS_FLOATING;
  }

}
