/*
 * Declares an empty final class with no members or behavior.
 */
package com.galrabex.qrbox;

public final class MainActivity$$ExternalSyntheticBackportWithForwarding0 {
}
