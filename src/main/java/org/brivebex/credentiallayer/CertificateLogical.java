/*
 * Reduces an X.509 identity certificate or an X.509 attribute certificate to three quoted strings
 * (holder, issuer and attribute) that getRepresentation joins with commas. Holder and issuer come
 * from the distinguished names: the text after CN=, with the issuer falling back to O=, plus any
 * email address in angle brackets. IAccessServer stores this representation as the client's
 * presented credential after validation. When a required name part is missing, constructors null
 * the fields and throw.
 */
package org.brivebex.credentiallayer;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509Attribute;
import org.bouncycastle.x509.X509V2AttributeCertificate;

public class CertificateLogical {

    private String holder = null;
    private String issuer = null;
    private String attribute = null;
    private boolean isAccepted = false;

    /**
     * Fields start as empty strings rather than null, so getRepresentation emits both separators.
     */
    public CertificateLogical() {
        holder = new String();
        issuer = new String();
        attribute = new String();
    }

    public CertificateLogical(String holder, String issuer, String attribute) {
        this.holder = holder;
        this.issuer = issuer;
        this.attribute = attribute;
    }

    /**
     * Strips commas, ":-", parentheses and dollar signs, then wraps the result in double quotes,
     * so the commas getRepresentation inserts remain the only separators; for example, Smith, John
     * (Dev) becomes "Smith John Dev".
     */
    public static String makeLogical(String cn) throws Exception {
        cn = cn.replaceAll("\\,", "");
        cn = cn.replaceAll(":-", "");
        cn = cn.replaceAll("\\)", "");
        cn = cn.replaceAll("\\(", "");
        cn = cn.replaceAll("\\$", "");
        return "\"" + cn + "\"";
    }

    /**
     * Takes the first attribute whose OID equals the constant, reads its value as a GeneralName
     * holding an IA5 string, and quotes it. If attributes exist but the last one is reached
     * without a match, it throws. With no attributes at all, the loop never runs and attribute
     * stays null.
     */
    public CertificateLogical(X509V2AttributeCertificate certificate) throws Exception {
        X509Attribute[] attribs = certificate.getAttributes();
        for (int i = 0; i < attribs.length; i++) {
            if (attribs[i].getOID().equals("2.5.24.72")) {
                ASN1Encodable asEncon = attribs[i].getValues()[0];
                GeneralName gn = GeneralName.getInstance(asEncon);
                DERIA5String st = (DERIA5String) gn.getName();
                attribute = st.getString();
                attribute = makeLogical(attribute);
                break;
            } else if (i == attribs.length - 1) {
                throw new Exception("An attribute certificate but with no identifiable attributes!");
            }
        }

        X509Principal x509dn = null;
        if (certificate.getHolder().getEntityNames() == null) {
            throw new Exception("An attribute certificate but with NO holder entity found!");
        }
        // Only the first holder entity name and, below, the first issuer principal are used.
        x509dn = new X509Principal(certificate.getHolder().getEntityNames()[0].toString());
        holder = x509dn.getName().trim();
        if (holder.indexOf("CN=") > -1) {
            holder = holder.substring(holder.indexOf("CN=") + 3);
            if (holder.indexOf("=") > -1) { //Because there are a compound string such as "cn=kk + e=@com"
                holder = holder.substring(0, holder.indexOf("="));
                holder = holder.substring(0, Math.max(holder.lastIndexOf(","), holder.lastIndexOf("+")));  //the mail part
            }
            if (!x509dn.getValues(X509Principal.EmailAddress).isEmpty()) {
                holder += " <" + x509dn.getValues(X509Principal.EmailAddress).get(0).toString() + ">";
            }
            holder = makeLogical(holder);
            X509Principal x509dnIssuer = null;
            if (certificate.getIssuer().getPrincipals() == null) {
                throw new Exception("An attribute certificate but with NO issuer entity found!");
            }
            x509dnIssuer = new X509Principal(certificate.getIssuer().getPrincipals()[0].toString());
            issuer = x509dnIssuer.getName().trim();
            // The issuer prefers the CN value and falls back to the O value, using the same
            // trimming at the next key. A name with neither clears all fields and throws.
            if (issuer.indexOf("CN=") > -1) {
                issuer = issuer.substring(issuer.indexOf("CN=") + 3);
                if (issuer.indexOf("=") > -1) { //Because there are a compound string such as "cn=kk + e=@com"
                    issuer = issuer.substring(0, issuer.indexOf("="));
                    issuer = issuer.substring(0, Math.max(issuer.lastIndexOf(","), issuer.lastIndexOf("+")));  //the mail part 
                }
            } else if (issuer.indexOf("O=") > -1) {
                issuer = issuer.substring(issuer.indexOf("O=") + 2);
                if (issuer.indexOf("=") > -1) { //Because there are a compound string such as "cn=kk + e=@com"
                    issuer = issuer.substring(0, issuer.indexOf("="));
                    issuer = issuer.substring(0, Math.max(issuer.lastIndexOf(","), issuer.lastIndexOf("+")));  //the mail part 
                }
            } else {
                holder = null;
                issuer = null;
                attribute = null;
                throw new Exception("Missing CN and O fields of X500Issuer.");
            }
            if (!x509dnIssuer.getValues(X509Principal.EmailAddress).isEmpty()) {
                issuer += " <" + x509dnIssuer.getValues(X509Principal.EmailAddress).get(0).toString() + ">";
            }
            issuer = makeLogical(issuer);
        } else {
            holder = null;
            issuer = null;
            attribute = null;
            throw new Exception("Missing CN field of X500Holder of X509 Attribute Certificate.");
        }
    }

    /**
     * Applies the same holder and issuer extraction to an identity certificate's subject and
     * issuer, leaving attribute null, so the representation has only two parts.
     */
    public CertificateLogical(X509Certificate certificate) throws Exception {
        X509Principal x509dn, x509dnIssuer;

        x509dn = PrincipalUtil.getSubjectX509Principal(certificate);
        holder = x509dn.getName().trim();
        if (holder.indexOf("CN=") > -1) {
            holder = holder.substring(holder.indexOf("CN=") + 3);
            if (holder.indexOf("=") > -1) { //Because there are a compound string such as "cn=kk + e=@com"
                holder = holder.substring(0, holder.indexOf("="));
                holder = holder.substring(0, Math.max(holder.lastIndexOf(","), holder.lastIndexOf("+")));  //the mail part
            }
            if (!x509dn.getValues(X509Principal.EmailAddress).isEmpty()) {
                holder += " <" + x509dn.getValues(X509Principal.EmailAddress).get(0).toString() + ">";
            }
            holder = makeLogical(holder);

            x509dnIssuer = PrincipalUtil.getIssuerX509Principal(certificate);
            issuer = x509dnIssuer.getName().trim();
            if (issuer.indexOf("CN=") > -1) {
                issuer = issuer.substring(issuer.indexOf("CN=") + 3);
                if (issuer.indexOf("=") > -1) { //Because there are a compound string such as "cn=kk + e=@com"
                    issuer = issuer.substring(0, issuer.indexOf("="));
                    issuer = issuer.substring(0, Math.max(issuer.lastIndexOf(","), issuer.lastIndexOf("+")));  //the mail part 
                }
            } else if (issuer.indexOf("O=") > -1) {
                issuer = issuer.substring(issuer.indexOf("O=") + 2);
                if (issuer.indexOf("=") > -1) { //Because there are a compound string such as "cn=kk + e=@com"
                    issuer = issuer.substring(0, issuer.indexOf("="));
                    issuer = issuer.substring(0, Math.max(issuer.lastIndexOf(","), issuer.lastIndexOf("+")));  //the mail part 
                }
            } else {
                holder = null;
                issuer = null;
                attribute = null;
                throw new Exception("Missing CN and O fields of X500Issuer.");
            }
            if (!x509dnIssuer.getValues(X509Principal.EmailAddress).isEmpty()) {
                issuer += " <" + x509dnIssuer.getValues(X509Principal.EmailAddress).get(0).toString() + ">";
            }
            issuer = makeLogical(issuer);
            attribute = null;
        } else {
            holder = null;
            issuer = null;
            attribute = null;
            throw new Exception("Missing CN field of X500Holder.");
        }
    }

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public boolean getIsAccepted() {
        return isAccepted;
    }

    public void setIsAccepted(boolean isAccepted) {
        this.isAccepted = isAccepted;
    }

    public String getRepresentation() {
        String representation = "";
        if (holder != null) {
            representation += holder + ",";
        }
        if (attribute != null) {
            representation += attribute + ",";
        }
        if (issuer != null) {
            representation += issuer;
        }
        return representation;
    }

    @Override
    public String toString() {
        return getRepresentation();
    }
}
