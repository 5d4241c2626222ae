/*
 * Sends one HTTP request per invoke through the injected HttpClient, adding the bearer token and a
 * JSON Accept header, and parses the answer into the requested type with a shared Gson. The typed
 * API classes only build a path and a body and then call invoke. Transport failures, parse
 * failures and non-2xx statuses all leave as ApiException, coded with the HTTP status or 0.
 */
package io.swagger.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.time.DateTimeException;
import java.time.OffsetDateTime;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Calls the session manager's REST API: JSON bodies (Gson, PascalCase keys of the model), bearer token,
 * paths relative to the base path. A status other than 2xx becomes an ApiException with that code.
 */
public class ApiClient {

    /**
     * One static Gson shared by all clients. Its one custom adapter writes OffsetDateTime as its
     * ISO-8601 text and parses it back. nullSafe maps a null field to JSON null, and back, without
     * reaching the adapter.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(OffsetDateTime.class, new TypeAdapter<OffsetDateTime>() {
                @Override
                public void write(JsonWriter out, OffsetDateTime value) throws IOException {
                    out.value(value.toString());
                }

                @Override
                public OffsetDateTime read(JsonReader in) throws IOException {
                    // A malformed timestamp throws DateTimeException here, which invoke reports as
                    // an ApiException with code 0.
                    return OffsetDateTime.parse(in.nextString());
                }
            }.nullSafe())
            .create();

    private final String basePath;
    private final HttpClient httpClient;
    private final String accessToken;

    public ApiClient(String basePath, HttpClient httpClient, String accessToken) {
        this.basePath = basePath;
        this.httpClient = httpClient;
        this.accessToken = accessToken;
    }

    /** method and path (query included) of the call, body sent as JSON unless null, answer read as returnType. */
    public <T> T invoke(String method, String path, Object body, Type returnType) throws ApiException {
        // basePath and path are joined as plain text, so a base ending in a slash plus /sessions
        // yields a double slash.
        RequestBuilder request = RequestBuilder.create(method).setUri(basePath + path)
                .setHeader("Authorization", "Bearer " + accessToken)
                .setHeader("Accept", "application/json");
        // Only non-null bodies are serialised, so GET calls that pass null send no entity.
        if (body != null) {
            request.setEntity(new StringEntity(GSON.toJson(body), ContentType.APPLICATION_JSON));
        }
        try {
            HttpResponse response = httpClient.execute(request.build());
            int code = response.getStatusLine().getStatusCode();
            // The body is read in full before the status check, so the text of an error answer
            // ends up in the exception message.
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            // Integer division keeps the hundreds digit: 200 and 204 give 2 and pass, while 302
            // gives 3 and 404 gives 4 and throw.
            if (code / 100 != 2) {
                // ApiException is not an IOException, so the catch below lets it through with its
                // HTTP code intact.
                throw new ApiException(code, String.format("%s %s: HTTP %d %s", method, path, code, text));
            }
            return GSON.fromJson(text, returnType);
        } catch (IOException | JsonParseException | DateTimeException e) {
            // These failures have no HTTP status and use the one-argument constructor, so getCode
            // returns 0.
            throw new ApiException(String.format("%s %s: %s", method, path, e.getMessage()));
        }
    }
}
