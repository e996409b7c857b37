package com.alratix.owner;

import com.alratix.owner.server.StubServer;
import java.io.IOException;
import java.net.URI;

/** Starts the server stand-in where BuildConfig.API_ORIGIN (the k1.apiOrigin property Maven sets) points. */
final class StandIn {
    private StandIn() {}

    static StubServer start() throws IOException {
        return StubServer.start(URI.create(BuildConfig.API_ORIGIN).getPort());
    }
}
