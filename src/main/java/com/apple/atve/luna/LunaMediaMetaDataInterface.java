/*
 * Callback contract for receiving media metadata as a JSON string.
 */
package com.apple.atve.luna;

@SuppressWarnings("UnusedDeclaration")
public interface LunaMediaMetaDataInterface {
    public void updateMediaMetaData(String jsonData);
}
