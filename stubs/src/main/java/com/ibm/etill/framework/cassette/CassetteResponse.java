// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

/** The base of every response a cassette fills in. */
public class CassetteResponse {
}
