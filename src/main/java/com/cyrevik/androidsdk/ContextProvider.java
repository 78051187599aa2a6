/*
 * Supplies the key-value map that campaign handling reads as context.
 */
package com.cyrevik.androidsdk;

import java.util.Map;

public interface ContextProvider {
    Map<String, ?> getContextData();
}
