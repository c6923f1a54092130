package io.bitbucket.gofrank.idp.runtime.util;

import com.auth0.jwt.JWT;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

public class JwtObj {
    private final String token;

    public JwtObj(String token) {
        this.token = token;
    }

    /**
     * Maps the payload claims onto entityClass, ignoring claims it has no property for. Empty when
     * the token cannot be decoded or the claims cannot be mapped.
     */
    public <T> Optional<T> mapPayloadToEntity(Class<T> entityClass) {
        try {
            byte[] payload = Base64.getUrlDecoder().decode(JWT.decode(token).getPayload());
            return Optional.ofNullable(Mapper.MAPPER.readValue(new String(payload, StandardCharsets.UTF_8), entityClass));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
