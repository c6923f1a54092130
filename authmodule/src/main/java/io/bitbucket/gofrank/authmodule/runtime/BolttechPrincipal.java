/*
 * Wraps a jose4j claim set as a MicroProfile JWT principal and adds typed accessors for profile
 * claims such as email, names and username. Two inner holder types carry entity and document data.
 * Here getEntity and getDocument return empty holders, and subclasses override them to fill the
 * holders from their own token layout. toString(boolean) builds its summary by calling the
 * accessors, so a subclass override of any accessor also changes what is printed.
 */
package io.bitbucket.gofrank.authmodule.runtime;

import io.smallrye.jwt.auth.principal.DefaultJWTCallerPrincipal;

import java.util.Arrays;

import org.eclipse.microprofile.jwt.Claims;
import org.jose4j.jwt.JwtClaims;

public class BolttechPrincipal extends DefaultJWTCallerPrincipal {
    protected JwtClaims claimsSet;

    public BolttechPrincipal(JwtClaims claimsSet) {
        super(claimsSet);
        this.claimsSet = claimsSet;
    }

    public String getEmail() {
        return this.getClaim(Claims.email.name());
    }

    /**
     * A token without email_verified reads as unverified. The return type is a primitive, so
     * passing a null Boolean through would throw on unboxing.
     */
    public boolean getEmailVerified() {
        Boolean emailVerified = this.getClaim(Claims.email_verified.name());
        if (emailVerified == null)
            return false;

        return emailVerified;
    }

    public String getGivenName() {
        return this.getClaim("given_name");
    }

    public String getFamilyName() {
        return this.getClaim("family_name");
    }

    public String getPreferredUsername() {
        return this.getClaim("preferred_username");
    }

    /**
     * Returns a holder with null identifiers and empty arrays. Subclasses replace this with values
     * parsed from their tokens.
     */
    public EntityAttribute getEntity() {
        return new EntityAttribute();
    }

    public DocumentAttribute getDocument() {
        return new DocumentAttribute();
    }

    /**
     * This is an inner, non-static class, so each instance is created through an enclosing
     * principal, as the subclasses do with new EntityAttribute().
     */
    public class EntityAttribute {
        public String rootEntityId;
        public String accountId;
        public String entityId;
        public String entityUserId;
        public String[] branches = new String[0];
        public String[] verticals = new String[0];
        public String[] brands = new String[0];

        public String toString() {
            StringBuilder tmp = new StringBuilder();
            tmp.append("{");
            tmp.append("rootEntityId='" + this.rootEntityId + "'");
            tmp.append(", accountId='" + this.accountId + "'");
            tmp.append(", entityId='" + this.entityId + "'");
            tmp.append(", branches=" + Arrays.toString(this.branches));
            tmp.append(", verticals=" + Arrays.toString(this.verticals));
            tmp.append(", brands=" + Arrays.toString(this.brands));
            tmp.append("}");

            return tmp.toString();
        }
    }

    public class DocumentAttribute {
        public String type;
        public String number;

        public String toString() {
            StringBuilder tmp = new StringBuilder();
            tmp.append("{");
            tmp.append("type='" + this.type + "'");
            tmp.append(", number='" + this.number + "'");
            tmp.append("}");

            return tmp.toString();
        }
    }

    /**
     * String.format renders each null accessor result as the text null, so a token without
     * middle_name prints middleName='null'.
     */
    public String toString(boolean showAll) {
        StringBuilder tmp = new StringBuilder(String.format("%s{id='%s', name='%s', expiration=%s, notBefore=%s, issuedAt=%s, issuer='%s', audience=%s, subject='%s', type='JWT', issuedFor='%s', authTime=%s, givenName='%s', familyName='%s', middleName='%s', nickName='%s', preferredUsername='%s', email='%s', emailVerified=%s, allowedOrigins=%s, updatedAt=%s, acr='%s'",
                this.getClass().getSimpleName(), this.getTokenID(), this.getName(), this.getExpirationTime(), this.getClaim(Claims.nbf.name()), this.getIssuedAtTime(), this.getIssuer(), this.getAudience(), this.getSubject(), this.getClaim("azp"), this.getClaim("auth_time"),
                this.getGivenName(), this.getFamilyName(), this.getClaim("middle_name"), this.getClaim("nickname"), this.getPreferredUsername(), this.getEmail(), this.getEmailVerified(), this.getClaim("allowedOrigins"), this.getClaim("updated_at"),
                this.getClaim("acr")));
        tmp.append(", groups=[");
        // String.join adds commas without spaces, so groups admin and user print as
        // groups=[admin,user], and no groups print as groups=[].
        tmp.append(String.join(",", this.getGroups()));
        tmp.append("]");
        // These calls go through the overridable getters, so the entity and document parsed by a
        // subclass appear here.
        tmp.append(", entity=" + this.getEntity().toString());
        tmp.append(", document=" + this.getDocument().toString());
        tmp.append("}");

        return tmp.toString();
    }



}
