package com.jalsator.diamant.dialog;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public enum Locale {

  EN_US("en-US"),
  EN_JM("en-JM"),
  FR_FR("fr-FR"),
  FR_CA("fr-CA"),
  EL_GR("el-GR"),
  ES_ES("es-ES"),
  RU_RU("ru-RU"),
  UK_UA("uk-UA"),
  KZ_KZ("kz-KZ"),
  PL_PL("pl-PL"),
  ES_US("es-US"),
  DE_DE("de-DE");

  private String value;
  /**
   * Filled in the static block below from every constant. Lookups compare values exactly and
   * case-sensitively, so "en-us" is not valid.
   */
  private static final Map<Locale,String> localeValues = new EnumMap<>(Locale.class);

  static {
    for (Locale locale : EnumSet.allOf(Locale.class)) {
      localeValues.put(locale, locale.getValue());
    }
  }

  Locale(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Returns true if the provided locale {@link String} is a valid {@link Locale} or false otherwise
   *
   * @param locale the locale {@link String} to test
   * @return true if the provided locale {@link String} is a valid {@link Locale} or false otherwise
   */
  public static boolean isValidLocale(String locale) {
    return localeValues.entrySet().stream().anyMatch(e -> e.getValue().equals(locale));
  }

  /**
   * Get the {@link Locale} enumeration with the given value
   *
   * @param locale the value to get the {@link Locale} enumeration for
   * @return the {@link Locale} enumeration matching the supplied locale value
   */
  public static Locale getLocale(String locale) {
    // Unknown, null or wrongly cased values fall back to EN_US rather than failing.
    return localeValues.entrySet().stream().filter(e -> e.getValue().equals(locale)).map(Map.Entry::getKey).findFirst().orElse(EN_US);
  }

  public static String getLocale(Locale locale) {
    // EnumMap returns null for a null key, so a null locale yields "en-US".
    String locVal = localeValues.get(locale);
    if (locVal == null) {
      locVal = EN_US.getValue();
    }
    return locVal;
  }
}
