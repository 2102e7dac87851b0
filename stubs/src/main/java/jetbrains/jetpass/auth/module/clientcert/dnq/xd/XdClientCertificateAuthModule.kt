// Stand-ins for Hub's client-certificate auth module (jetpass) and the certificates of its trusted issuers.
package jetbrains.jetpass.auth.module.clientcert.dnq.xd

import java.security.cert.X509Certificate
import jetbrains.exodus.database.TransientEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.xdProp

class XdClientCertificateAuthModule(entity: TransientEntity) : XdEntity(entity) {
    companion object : XdEntityType<XdClientCertificateAuthModule>(::XdClientCertificateAuthModule)

    var disabled: Boolean by xdProp(false)
    var trustedIssuers: XdQuery<XdCertificate> by xdProp(XdQuery(emptyList()))
}

class XdCertificate(entity: TransientEntity) : XdEntity(entity) {
    companion object : XdEntityType<XdCertificate>(::XdCertificate)

    var javaCertificate: X509Certificate by xdProp()
}
