// Stand-in for the payment framework's client connection (the framework is not part of this
// repository). The stand-in host has no client connections; requests carry null.
package com.ibm.etill.framework.io;

public class ETillConnection {
}
