package com.galrilio.muzicaortodoxa;

/**
 * Stand-in for the place an ad helper attaches its ad to: there is no ad service, so it holds
 * nothing.
 */
public interface AdContainer {
}
