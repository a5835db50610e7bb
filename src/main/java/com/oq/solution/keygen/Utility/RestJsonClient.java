package com.oq.solution.keygen.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking POSTs to the backend; the reply body is parsed as a JSON object. Callers run these
 * inside doInBackground and catch whatever is thrown (network failure, a reply that is not JSON).
 */
public class RestJsonClient {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Form-encoded POST of the pairs. A null value is sent as an empty one.
     */
    public static JSONObject post(String url, List<NameValuePair> params) throws IOException, JSONException {
        FormBody.Builder form = new FormBody.Builder();
        for (NameValuePair pair : params) {
            form.add(pair.getName(), valueOf(pair));
        }
        return send(url, form.build());
    }

    /**
     * Multipart POST. A value naming an existing file is sent as that file's bytes under its own
     * file name (form-data name = the key); every other value, "" included, as a text field.
     */
    public static JSONObject post2(String url, List<NameValuePair> params) throws IOException, JSONException {
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (NameValuePair pair : params) {
            String value = valueOf(pair);
            File file = new File(value);
            if (!value.isEmpty() && file.isFile()) {
                multipart.addFormDataPart(pair.getName(), file.getName(),
                        RequestBody.create(file, contentType(file)));
            } else {
                multipart.addFormDataPart(pair.getName(), value);
            }
        }
        return send(url, multipart.build());
    }

    private static JSONObject send(String url, RequestBody body) throws IOException, JSONException {
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            String reply = response.body() != null ? response.body().string() : "";
            return new JSONObject(reply);
        }
    }

    private static String valueOf(NameValuePair pair) {
        return pair.getValue() != null ? pair.getValue() : "";
    }

    private static MediaType contentType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return MediaType.parse(type != null ? type : "application/octet-stream");
    }
}
