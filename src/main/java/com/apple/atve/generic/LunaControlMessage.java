/*
 * Provides setState, whose empty body ignores the given state value.
 */
package com.apple.atve.generic;

public class LunaControlMessage {

    public void setState(int state)
    {
    }

}
