package ru.alrotia.ACSP.tools.log;

/**
 * Logging constants of the provider's tools; they name none of their own here.
 */
public interface LogConstants {
}
