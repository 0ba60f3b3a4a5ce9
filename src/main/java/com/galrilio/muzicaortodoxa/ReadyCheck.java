/*
 * A one-method contract whose implementers answer isReady() with true or false.
 */
package com.galrilio.muzicaortodoxa;

public interface ReadyCheck {
    boolean isReady();
}
