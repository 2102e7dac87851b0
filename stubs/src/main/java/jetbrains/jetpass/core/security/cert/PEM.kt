// Stand-in for jetpass's certificate helpers.
package jetbrains.jetpass.core.security.cert

import java.security.cert.X509Certificate
import java.util.Base64

/** The certificate as PEM: the Base64 of its DER bytes between the BEGIN and END CERTIFICATE lines. */
fun serializeToPEM(certificate: X509Certificate): String =
    "-----BEGIN CERTIFICATE-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded) +
        "\n-----END CERTIFICATE-----\n"
