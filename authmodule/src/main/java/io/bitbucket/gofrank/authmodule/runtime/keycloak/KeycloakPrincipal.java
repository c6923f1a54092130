/*
 * Reads a principal from tokens that carry entity data as a JSON claim named entity and document
 * data as two top-level claims. getEntity parses the entity claim on each call and copies its keys
 * onto the inherited holder. getDocument reads document_type and document_number directly. Every
 * other accessor is inherited unchanged.
 */
package io.bitbucket.gofrank.authmodule.runtime.keycloak;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.bitbucket.gofrank.authmodule.runtime.BolttechPrincipal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;
import org.jose4j.jwt.JwtClaims;

public class KeycloakPrincipal extends BolttechPrincipal {
    private static final Logger LOG = Logger.getLogger(KeycloakPrincipal.class);
    private final JwtClaims claimsSet;

    public KeycloakPrincipal(JwtClaims claimsSet) {
        super(claimsSet);
        this.claimsSet = claimsSet;
    }

    /**
     * Reads the string form of the entity claim as JSON. When the claim is missing or parsing
     * fails, the failure is logged, the map stays empty, and the method returns a holder with null
     * ids and empty arrays.
     */
    public EntityAttribute getEntity() {
        String claimName = "entity";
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

        EntityAttribute entity = new EntityAttribute();
        claimName = "rootEntityId";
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

        // Jackson delivers each JSON array as a List, which is copied into a String array. Any
        // other value, such as a string or null, sets an empty array, and an absent key keeps the
        // default.
        claimName = "branches";
        if (map.containsKey(claimName)) {
            Object claim = map.get(claimName);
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

    /**
     * Both values come from the top level of the token, not from the entity claim. An absent claim
     * leaves its field null.
     */
    public DocumentAttribute getDocument() {
        DocumentAttribute document = new DocumentAttribute();

        String claimName = "document_type";
        if (this.claimsSet.hasClaim(claimName))
            document.type = (String) this.claimsSet.getClaimValue(claimName);

        claimName = "document_number";
        if (this.claimsSet.hasClaim(claimName))
            document.number = (String) this.claimsSet.getClaimValue(claimName);

        return document;
    }
}
