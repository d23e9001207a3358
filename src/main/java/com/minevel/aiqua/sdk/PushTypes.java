/*
 * Package-wide constant tables: the five UTM query parameter names and the three creative type
 * tags.
 */
package com.minevel.aiqua.sdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PushTypes {
  static final Set<String> UTM_PARAMS = new HashSet<>(
          Arrays.asList("utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content"));
  static final String CREATIVE_TYPES[] = {"dynamic", "gif", "internalGif"};
}
