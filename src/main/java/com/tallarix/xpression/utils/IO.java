/*
 * Static methods that accept strings and return at once, with no output or state.
 */
package com.tallarix.xpression.utils;

public class IO {
    public static void Start() {
    }

    public static void Warning( String WarningName ) {
    }

    public static void Info( String InfoType, String InfoStr ) {
    }

    public static void List(String ListName) {
    }
}
