package io.bitbucket.gofrank.idp.deployment;

import io.bitbucket.gofrank.stubs.OidcProviderStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;

/**
 * Starts the stand-in provider from stubs/ once per JVM on a free port (the test classes are loaded
 * again inside Quarkus, so the port is kept in a system property), and copies the console.
 */
final class StubProvider {
    private static final String PORT_PROPERTY = "oidc-provider-stub.port";

    private StubProvider() {
    }

    static String url(String realm) {
        if (System.getProperty(PORT_PROPERTY) == null) {
            try {
                System.setProperty(PORT_PROPERTY, String.valueOf(OidcProviderStub.start(0).getAddress().getPort()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return "http://localhost:" + System.getProperty(PORT_PROPERTY) + "/realms/" + realm;
    }

    /** Sends what is printed to System.out and System.err to copy as well. */
    static void copyConsoleTo(ByteArrayOutputStream copy) {
        System.setOut(tee(System.out, copy));
        System.setErr(tee(System.err, copy));
    }

    private static PrintStream tee(PrintStream original, ByteArrayOutputStream copy) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                copy.write(b);
            }
        }, true);
    }
}
