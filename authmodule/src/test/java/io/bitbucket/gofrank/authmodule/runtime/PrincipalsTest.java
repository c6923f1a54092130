/*
 * Unit-tests three principal types built directly from jose4j claim sets. The base principal reads
 * the standard OpenID claims. The Keycloak one also parses an "entity" claim holding JSON, plus
 * document claims. The auth-service one prefers values from an "entityUser" JSON claim and falls
 * back to the standard claims. Each test builds its claims with the claims helper, then checks
 * getters, the entity attribute and the text of toString(true). Claims that are not valid JSON
 * give an empty entity attribute instead of a constructor failure.
 */
package io.bitbucket.gofrank.authmodule.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.bitbucket.gofrank.authmodule.runtime.authservice.AuthServicePrincipal;
import io.bitbucket.gofrank.authmodule.runtime.keycloak.KeycloakPrincipal;

import java.util.List;

import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.Test;

public class PrincipalsTest {
    /**
     * Every claim set gets subject "u1". The varargs are read as alternating name/value pairs, so
     * an odd count throws ArrayIndexOutOfBoundsException on the last name, and a name that is not
     * a String throws ClassCastException.
     */
    private static JwtClaims claims(Object... namesAndValues) {
        JwtClaims claims = new JwtClaims();
        claims.setSubject("u1");
        for (int i = 0; i < namesAndValues.length; i += 2)
            claims.setClaim((String) namesAndValues[i], namesAndValues[i + 1]);
        return claims;
    }

    /**
     * The empty entity has both ids null and all three arrays present but of length zero. Summing
     * the lengths covers the three arrays in one assertion, and a null array would throw
     * NullPointerException here.
     */
    private static void assertEmpty(BolttechPrincipal.EntityAttribute entity) {
        assertNull(entity.rootEntityId);
        assertNull(entity.entityId);
        assertEquals(0, entity.branches.length + entity.verticals.length + entity.brands.length);
    }

    @Test
    public void bolttechReadsTheStandardClaims() {
        BolttechPrincipal principal = new BolttechPrincipal(claims("email", "a@b.c", "given_name", "Ann",
                "family_name", "Lee", "preferred_username", "ann", "groups", List.of("g1", "g2")));

        // No email_verified claim was set, so the getter is expected to give false for an absent
        // claim.
        assertFalse(principal.getEmailVerified());
        assertEquals("Lee", principal.getFamilyName());
        String text = principal.toString(true);
        assertTrue(text.startsWith("BolttechPrincipal{"), text);
        // Pins the exact format: absent claims print as the quoted text 'null', and emailVerified
        // prints as a bare boolean.
        assertTrue(text.contains("givenName='Ann', familyName='Lee', middleName='null', nickName='null', preferredUsername='ann', email='a@b.c', emailVerified=false"), text);
        // Both orders are accepted because this test does not fix the order in which groups are
        // printed.
        assertTrue(text.contains("groups=[g1,g2]") || text.contains("groups=[g2,g1]"), text);

        // The opposite case: a boolean email_verified claim set to true makes the getter return
        // true.
        assertTrue(new BolttechPrincipal(claims("email_verified", true)).getEmailVerified());
    }

    @Test
    public void keycloakReadsEntityJsonAndDocument() {
        // The entity claim is a JSON string, not a nested object, and brands is given as a plain
        // string instead of an array.
        KeycloakPrincipal principal = new KeycloakPrincipal(claims(
                "entity", "{\"rootEntityId\":\"r1\",\"entityId\":\"e1\",\"branches\":[\"b1\",\"b2\"],\"brands\":\"one\"}",
                "document_type", "passport", "document_number", "42"));

        BolttechPrincipal.EntityAttribute entity = principal.getEntity();
        assertEquals("r1", entity.rootEntityId);
        assertEquals("e1", entity.entityId);
        assertArrayEquals(new String[] {"b1", "b2"}, entity.branches);
        // A brands value that is not an array ends up as an empty array, not as a one-element
        // array.
        assertEquals(0, entity.brands.length);
        assertEquals("passport", principal.getDocument().type);
        assertEquals("42", principal.getDocument().number);
        // The document claims show up in toString(true) as a nested document={...} block.
        assertTrue(principal.toString(true).contains("document={type='passport', number='42'}"));

        // A non-JSON entity claim still builds the principal and yields the empty entity.
        assertEmpty(new KeycloakPrincipal(claims("entity", "not json")).getEntity());
    }

    @Test
    public void authServicePrefersEntityUserAndFallsBack() {
        // Standard claims (username, family_name, email) are mixed with an entityUser JSON claim
        // that holds its own email, firstName, entityId and arrays.
        AuthServicePrincipal principal = new AuthServicePrincipal(claims("username", "bob", "family_name", "Smith",
                "email", "standard@x",
                "entityUser", "{\"email\":\"bob@x\",\"firstName\":\"Bob\",\"entityId\":\"e1\","
                        + "\"entities\":[\"from-entities\"],\"branches\":[\"b1\"],\"verticals\":[\"v1\"]}"));

        assertEquals("bob", principal.getName());
        // The entityUser email wins over the standard email claim. The family name comes from
        // family_name because entityUser has no such field.
        assertEquals("bob@x", principal.getEmail());
        assertEquals("Bob", principal.getGivenName());
        assertEquals("Smith", principal.getFamilyName());
        BolttechPrincipal.EntityAttribute entity = principal.getEntity();
        // Both ids come from the single entityId field. The "entities" array feeds neither id.
        assertEquals("e1", entity.rootEntityId);
        assertEquals("e1", entity.entityId);
        assertArrayEquals(new String[] {"b1"}, entity.branches);
        assertArrayEquals(new String[] {"v1"}, entity.verticals);
    }

    @Test
    public void authServiceWithUnreadableEntityUserUsesStandardClaims() {
        AuthServicePrincipal principal = new AuthServicePrincipal(claims("email", "standard@x",
                "preferred_username", "ann", "entityUser", "not json"));

        // With an unreadable entityUser, email and name fall back to the standard claims, name now
        // coming from preferred_username because there is no username claim.
        assertEquals("standard@x", principal.getEmail());
        assertEquals("ann", principal.getName());
        assertEmpty(principal.getEntity());
    }
}
