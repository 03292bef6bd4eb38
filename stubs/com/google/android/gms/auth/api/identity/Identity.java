/*
 * Both factories ignore their argument and return a new, stateless StandInClient.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Stand-in for the Google authorization step of play-services-auth's Identity (Google sign-in is a
 * service that is not rebuilt here; it shadows the library's class of the same name). Only
 * getAuthorizationClient is given. authorize asks the Drive stand-in (stubs/drive/drive_server.py)
 * at the address of the JVM setting "fenberix.driveApi" for a token: POST /token with the requested
 * account (blank: the stand-in's own account) and the scopes; the answer's access_token and scope
 * make the AuthorizationResult, never needing a consent screen. Without the setting, or when the
 * stand-in refuses, the task fails as an unreachable Play services would. clearToken tells the
 * stand-in to forget the token (POST /revoke).
 */
public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new StandInClient();
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new StandInClient();
    }

    private static final class StandInClient implements AuthorizationClient {
        @Override
        public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
            TaskCompletionSource<AuthorizationResult> source = new TaskCompletionSource<>();
            StringBuilder scopes = new StringBuilder();
            for (Scope scope : request.getRequestedScopes()) {
                if (scopes.length() > 0) scopes.append(' ');
                scopes.append(scope.getScopeUri());
            }
            String account = request.getAccount() == null ? "" : request.getAccount().name;
            new Thread(() -> {
                try {
                    JSONObject answer = new JSONObject(post("token",
                        "account=" + URLEncoder.encode(account, "UTF-8") + "&scope=" + URLEncoder.encode(scopes.toString(), "UTF-8")));
                    List<String> granted = new ArrayList<>();
                    for (String scope : answer.getString("scope").split(" ")) if (!scope.isEmpty()) granted.add(scope);
                    source.setResult(new AuthorizationResult(null, answer.getString("access_token"), null, granted, null, null));
                } catch (Exception exception) {
                    source.setException(new ApiException(new Status(17, String.valueOf(exception.getMessage()))));
                }
            }, "drive-authorization-stand-in").start();
            return source.getTask();
        }

        @Override
        public AuthorizationResult getAuthorizationResultFromIntent(Intent intent) throws ApiException {
            // Unlike the library, which reads the result that the consent screen put in the
            // intent, this stub always throws ApiException with RESULT_CANCELED, whatever the
            // intent holds.
            throw new ApiException(Status.RESULT_CANCELED);
        }

        @Override
        public Task<Void> revokeAccess(RevokeAccessRequest request) {
            TaskCompletionSource<Void> source = new TaskCompletionSource<>();
            source.setResult(null);
            return source.getTask();
        }

        @Override
        public Task<Void> clearToken(ClearTokenRequest request) {
            TaskCompletionSource<Void> source = new TaskCompletionSource<>();
            String token = request.getToken();
            new Thread(() -> {
                try {
                    post("revoke", "token=" + URLEncoder.encode(token, "UTF-8"));
                    source.setResult(null);
                } catch (Exception exception) {
                    source.setException(exception);
                }
            }, "drive-clear-token-stand-in").start();
            return source.getTask();
        }

        @Override
        public ApiKey<zba> getApiKey() {
            return null;
        }

        private static String post(String path, String form) throws Exception {
            String api = System.getProperty("fenberix.driveApi");
            if (api == null || api.isEmpty()) throw new IllegalStateException("No Google services");
            HttpURLConnection connection = (HttpURLConnection) new URL(api.replaceAll("/+$", "") + "/" + path).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(form.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() / 100 != 2) throw new IllegalStateException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
                return bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }
}
