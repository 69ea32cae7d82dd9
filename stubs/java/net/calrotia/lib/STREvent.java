package net.calrotia.lib;

/**
 * Stand-in: the kind of a recognizer event.
 */
public enum STREvent {
    Error
}
