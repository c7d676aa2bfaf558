/*
 * An immutable label and URL pair, which Activity.toJson writes as one button.
 */
package com.evnonex.core;

public record ActivityButton(String label, String url) {
}
