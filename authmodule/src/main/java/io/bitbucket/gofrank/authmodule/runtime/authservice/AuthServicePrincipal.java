/*
 * Reads a principal from tokens whose user details sit in a JSON claim named entityUser, plus a
 * top-level username claim. Each profile getter looks in the parsed entityUser map first and falls
 * back to the inherited claim lookup when the key is missing. getEntity maps entityUser keys onto
 * the inherited entity holder. The map is parsed again on every getter call, so one toString call
 * parses it several times.
 */
package io.bitbucket.gofrank.authmodule.runtime.authservice;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.bitbucket.gofrank.authmodule.runtime.BolttechPrincipal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.microprofile.jwt.Claims;
import org.jboss.logging.Logger;
import org.jose4j.jwt.JwtClaims;

public class AuthServicePrincipal extends BolttechPrincipal {
    private static final Logger LOG = Logger.getLogger(AuthServicePrincipal.class);
    private final JwtClaims claimsSet;

    public AuthServicePrincipal(JwtClaims claimsSet) {
        super(claimsSet);
        this.claimsSet = claimsSet;
    }

    /**
     * Parses the string form of the entityUser claim as JSON into a map. A missing claim gives an
     * empty map, and a parse failure is logged and also yields the empty map, so callers only need
     * containsKey checks.
     */
    private Map<String, Object> getEntityUser() {
        String claimName = "entityUser";
        Map<String, Object> map = new HashMap<>();
        try {
            if (this.claimsSet.hasClaim(claimName)) {
                Object claim = this.claimsSet.getClaimValue(claimName);
                TypeReference<HashMap<String, Object>> typeRef = new TypeReference<>() {
                };
                map = new ObjectMapper().readValue(claim.toString(), typeRef);
            }
        } catch (Exception e) {
            LOG.error(e);
        }

        return map;
    }

    /**
     * getPreferredUsername tries the username claim and then preferred_username. A null or empty
     * result falls through to the superclass name.
     */
    public String getName() {
        String username = this.getPreferredUsername();
        if (username != null && !username.isEmpty())
            return username;

        return super.getName();
    }

    /**
     * The key is tested with containsKey, so an entityUser entry holding a null email returns null
     * instead of falling back to the email claim.
     */
    public String getEmail() {
        Map<String, Object> map = this.getEntityUser();
        String claimName = Claims.email.name();
        if (map.containsKey(claimName))
            return (String) map.get(claimName);

        return super.getEmail();
    }

    /**
     * entityUser uses firstName here and lastName below, where the base class reads given_name and
     * family_name.
     */
    public String getGivenName() {
        Map<String, Object> map = this.getEntityUser();
        String claimName = "firstName";
        if (map.containsKey(claimName))
            return (String) map.get(claimName);

        return super.getGivenName();
    }

    public String getFamilyName() {
        Map<String, Object> map = this.getEntityUser();
        String claimName = "lastName";
        if (map.containsKey(claimName))
            return (String) map.get(claimName);

        return super.getFamilyName();
    }

    /**
     * A present username claim wins even when it is empty. Only an absent or null claim falls back
     * to preferred_username.
     */
    public String getPreferredUsername() {
        String claimName = "username";
        Object claim = this.claimsSet.getClaimValue(claimName);
        if (claim != null)
            return (String) claim;

        return super.getPreferredUsername();
    }

    /**
     * Keys missing from the map leave the holder defaults in place: null strings and empty arrays.
     */
    public EntityAttribute getEntity() {
        Map<String, Object> map = this.getEntityUser();
        EntityAttribute entity = new EntityAttribute();
        String claimName;
        claimName = "entityId";
        if (map.containsKey(claimName))
            entity.rootEntityId = (String) map.get(claimName);

        claimName = "accountId";
        if (map.containsKey(claimName))
            entity.accountId = (String) map.get(claimName);

        claimName = "entityId";
        if (map.containsKey(claimName))
            entity.entityId = (String) map.get(claimName);

        claimName = "entityUserId";
        if (map.containsKey(claimName))
            entity.entityUserId = (String) map.get(claimName);

        // Both entities and branches feed entity.branches. Because branches is read second, its
        // value replaces the one from entities when both keys exist. For example, entities ["x"]
        // with branches ["a","b"] ends as [a, b].
        claimName = "entities";
        if (map.containsKey(claimName)) {
            Object claim = map.get(claimName);
            // Jackson turns a JSON array into a List, which is copied into a String array. Any
            // other value, including null, resets the field to an empty array.
            if (claim instanceof String[]) {
                entity.branches = (String[]) claim;
            }
            else if (claim instanceof List) {
                List<String> branches = (List<String>)claim;
                entity.branches = branches.toArray(new String[0]);
            }
            else {
                entity.branches = new String[0];
            }
        }

        claimName = "branches";
        if (map.containsKey(claimName)) {
            Object claim = map.get(claimName);
            if (claim instanceof String[]) {
                entity.branches = (String[]) claim;
            } else if (claim instanceof List) {
                List<String> branches = (List<String>) claim;
                entity.branches = branches.toArray(new String[0]);
            } else {
                entity.branches = new String[0];
            }
        }

        claimName = "verticals";
        if (map.containsKey(claimName)) {
            Object claim = map.get(claimName);
            if (claim instanceof String[]){
                entity.verticals = (String[]) claim;
            }
            else if (claim instanceof List) {
                List<String> verticals = (List<String>)claim;
                entity.verticals = verticals.toArray(new String[0]);
            }
            else {
                entity.verticals = new String[0];
            }
        }

        claimName = "brands";
        if (map.containsKey(claimName)) {
            Object claim = map.get(claimName);
            if (claim instanceof String[]){
                entity.brands = (String[]) claim;
            }
            else if (claim instanceof List) {
                List<String> brands = (List<String>)claim;
                entity.brands = brands.toArray(new String[0]);
            }
            else {
                entity.brands = new String[0];
            }
        }

        return entity;
    }

}
