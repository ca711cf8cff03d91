// Stand-in for the payment framework's API constants (the framework is not part of this
// repository). The cassette uses none of its members.
package com.ibm.etill.framework.payapi;

public interface PaymentAPIConstants {
}
