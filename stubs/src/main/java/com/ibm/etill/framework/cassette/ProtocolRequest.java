// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

/** A request that arrives on a cassette's own communication point. */
public class ProtocolRequest {
}
