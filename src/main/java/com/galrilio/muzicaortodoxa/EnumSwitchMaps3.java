/*
 * An empty final class with no members and no behaviour.
 */
package com.galrilio.muzicaortodoxa;

final class EnumSwitchMaps3 {
}
