package com.pelreren.jss.dal.cache;

import org.apache.commons.lang3.StringUtils;

/**
 * Performs special modification of a cached object ID (i.e. key), adding a defined separator and unique
 * ID to it to isolate it within the cache server.
 */
public class UniqueIdModifier {

  /**
   * The special cache unique ID string that is prepended or appended to values
   */
  private final String cacheUniqueId;

  /**
   * String used to separate the cacheUniqueId from the values on which it is prepended and/or appended.
   */
  private final String uniqueIdSeparator;

  /**
   * Constructor
   *
   * @param cacheUniqueId        the special cache unique ID string that is prepended or appended to values
   * @param uniqueIdSeparator    String used to separate the cacheUniqueId from the values on which it is prepended
   *                             and/or appended.
   */
  public UniqueIdModifier(String cacheUniqueId, String uniqueIdSeparator) {
    this.cacheUniqueId = cacheUniqueId;
    this.uniqueIdSeparator = uniqueIdSeparator;
  }

  /**
   * Prepends unique ID in cache as prefix onto to the string that has been passed.
   *
   * @param stringToPrepend The String onto which the unique ID will be prepended
   * @return the string that has the uniqueID prepended to it
   */
  public String prependUniqueId(String stringToPrepend) {
    // With a blank unique ID the input comes back unchanged, and a null input stays null.
    String keyWithPrependedUniqueId = stringToPrepend;
    if (StringUtils.isNotBlank(cacheUniqueId)) {
      // Example: ID "srv1" and separator ":" turn "Printer-5" into "srv1:Printer-5".
      keyWithPrependedUniqueId = cacheUniqueId + uniqueIdSeparator + keyWithPrependedUniqueId;
    }
    return keyWithPrependedUniqueId;
  }

  /**
   * Appends the unique ID in cache as a suffix onto to the string that has been passed.
   *
   * @param stringToAppend The String onto which the unique ID will be appended
   * @return the string that has the uniqueID appended to it
   */
  public String appendUniqueId(String stringToAppend) {
    String keyWithAppendedUniqueId = stringToAppend;
    if (StringUtils.isNotBlank(cacheUniqueId)) {
      // Mirror of prependUniqueId: "Printer-5" becomes "Printer-5:srv1" with the same ID and
      // separator.
      keyWithAppendedUniqueId = keyWithAppendedUniqueId + uniqueIdSeparator + cacheUniqueId;
    }
    return keyWithAppendedUniqueId;
  }

}
