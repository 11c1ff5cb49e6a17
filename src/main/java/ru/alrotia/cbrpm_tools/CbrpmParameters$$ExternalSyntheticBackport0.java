/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package ru.alrotia.cbrpm_tools;

public final class CbrpmParameters$$ExternalSyntheticBackport0 {
}
