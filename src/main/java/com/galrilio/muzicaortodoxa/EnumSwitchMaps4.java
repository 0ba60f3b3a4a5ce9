/*
 * Declares an empty final class with no members or behavior.
 */
package com.galrilio.muzicaortodoxa;

final class EnumSwitchMaps4
{
}
