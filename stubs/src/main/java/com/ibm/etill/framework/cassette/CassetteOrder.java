// Stand-in for the payment framework's cassette extension interfaces (the framework is not part
// of this repository): the cassette's own object, written with the framework's.
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.archive.Archivable;

public interface CassetteOrder extends Archivable {
}
