/*
 * Specializes the generic OAuth2 client for Instagram's user-info call. The access token stored in
 * the data store is sent as an access_token query parameter on a GET to the configured user-info
 * endpoint. The JSON reply's "data" member is then mapped to a UserInfo, all as one promise chain
 * in getUserInfo.
 */
package org.braledex.oauth.clients.instagram;

import java.security.SecureRandom;
import java.time.Clock;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Responses;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonValue;
import org.braledex.oauth.DataStore;
import org.braledex.oauth.OAuthException;
import org.braledex.oauth.UserInfo;
import org.braledex.oauth.clients.oauth2.OAuth2Client;
import org.braledex.services.context.RootContext;
import org.braledex.util.CloseSilentlyAsyncFunction;
import org.braledex.util.Closeables;
import org.braledex.util.Function;
import org.braledex.util.promise.Promise;

/**
 * Instagram Client.
 */
public class InstagramClient extends OAuth2Client<InstagramClientConfiguration> {

    /**
     * Key of the response member that holds the user profile; it is shared within the package.
     */
    static final String DATA_FIELD = "data";

    /**
     * Unwraps the "data" member so that mapToUserInfo receives the profile object itself rather
     * than the whole response envelope.
     */
    private static Function<JsonValue, JsonValue, OAuthException> retrieveUserData() {
        return userEndpointResponse -> userEndpointResponse.get(DATA_FIELD);
    }

    /**
     * Create a new instance of the Instagram client.
     *
     * @param httpHandler The {@link Handler} that will perform the network calls to the implementation.
     * @param config The configuration for this client, containing the scope, clientId, redirectUri etc.
     */
    public InstagramClient(Handler httpHandler, InstagramClientConfiguration config, Clock clock,
            SecureRandom random) {
        super(httpHandler, config, clock, random);
    }

    @Override
    protected Request createRequestForUserInfoEndpoint(String accessToken) {
        // The token travels in the query string rather than in a header, so the endpoint URI is
        // rebuilt with it appended.
        Form form = new Form();
        form.add("access_token", accessToken);
        return new Request()
                .setMethod("GET")
                .setUri(Uris.appendQuery(getConfig().getUserInfoEndpoint(), form));
    }

    @Override
    public Promise<UserInfo, OAuthException> getUserInfo(DataStore dataStore) {
        try {
            // Reading the stored data or the token can throw OAuthException, which the catch below
            // turns into a failed promise.
            Request request = createRequestForUserInfoEndpoint(getAccessToken(dataStore.retrieveData()));
            // thenAlways closes the request whether the call succeeds or fails. The response is
            // closed silently once it has been parsed into JSON, and only then is it unwrapped and
            // mapped.
            return httpHandler.handle(new RootContext(), request)
                    .thenAlways(Closeables.closeSilentlyAsync(request))
                    .thenAsync(CloseSilentlyAsyncFunction.closeSilently(mapToJsonValue()),
                            Responses.noopExceptionAsyncFunction())
                    .then(retrieveUserData())
                    .then(mapToUserInfo());
        } catch (OAuthException e) {
            // Failing through the promise rather than throwing gives callers a single error path.
            return e.asPromise();
        }
    }
}
