/*
 * Declares an empty final class whose only member is a public no-argument constructor.
 */
package com.lorsarel.gpg.android;

public final class Manifest {

    public Manifest() {
    }
}
