// Stand-in for the host framework's contract of a mini app signature verifier (the module gives one).
package com.genexus.android.core.superapps

import java.io.File

interface ISignatureVerifier {
    /** True when signature (base64) is a valid signature of data. */
    fun verify(data: File?, signature: String?): Boolean
}
