/*
 * Gets a location entry in two requests. It first fetches a fixed index document and caches the
 * reply in cachedResponse. It then reads the URL stored under the given key in the reply's
 * data.locations object and requests that URL. Both requests are POST when headers is non-empty
 * and GET otherwise. The static requestGet and requestPost either block and return an ApiResponse
 * or hand one to a ResponseCallback. ApiResponse parses the JSON body and takes its code and
 * message from the body's own status object.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationClient {

	String baseUrl = System.getProperty("location.api.base", "https://location.api.example/");
	String path = "v1/apps/locations_v1.html";
	
	/**
	 * Sent as the fileBytes argument of the second POST.
	 */
	HashMap<String, byte[]> fileBytes = new HashMap<>();
	/**
	 * Besides choosing POST over GET when non-empty, these entries go to requestPost as its
	 * formFields, the same role defaultParams plays for GET.
	 */
	HashMap<String, String> headers = new HashMap<>();
	/**
	 * Passed as the query parameters of the second GET.
	 */
	HashMap<String, String> defaultParams = new HashMap<>();

	int timeoutSeconds = 5;

	/**
	 * Reused across calls only while successful; a failed index reply is requested again on the
	 * next call.
	 */
	ApiResponse cachedResponse = null;

	/**
	 * The context argument is not stored.
	 */
	public LocationClient(Context context){
	}

	public void setHeaders(HashMap<String, String> headers){
		this.headers = headers;
	}

	public void setTimeoutSeconds(int timeoutSeconds){
		this.timeoutSeconds = timeoutSeconds;
	}

	public boolean hasHeaders(){
		return !(headers == null || headers.size() == 0);
	}

	public ApiResponse fetchLocation(String key){
		try{

			String tempUrl = baseUrl + path;
			// The index is fetched only when there is no successful cached reply, so later keys
			// skip that request.
			if(cachedResponse == null || !cachedResponse.isSuccess()) {
				if (hasHeaders()){
					// The index POST carries no fields or files, so requestPost adds its
					// placeholder part.
					cachedResponse = requestPost(tempUrl, timeoutSeconds, null, null, null);
				} else {
					cachedResponse = requestGet(tempUrl, timeoutSeconds, null, null);
				}

				// A failed index reply is returned unchanged and stays cached until the next call
				// retries it.
				if (!cachedResponse.isSuccess()){
					return cachedResponse;
				}
			}
			
			JSONObject tempJsonDataObject = cachedResponse.getDataObject();

			if(hasHeaders()){
				// Throws if the data or locations object or the key is missing, and the catch
				// turns that into a failure response.
				String tempUrlReal = tempJsonDataObject.getJSONObject("locations").getString(key);
				return requestPost(tempUrlReal, timeoutSeconds, headers, fileBytes, null);
			} else {
				String tempUrlReal = tempJsonDataObject.getJSONObject("locations").getString(key);
				return requestGet(tempUrlReal, timeoutSeconds, defaultParams, null);
			} 

		}catch(Exception e){
			// Any exception or error becomes a response with status 1 and an empty message.
			ApiResponse tempApiResponse = new ApiResponse();
			tempApiResponse.setStatusCode(1);
			return tempApiResponse;
		}catch(Error e){
			ApiResponse tempApiResponse = new ApiResponse();
			tempApiResponse.setStatusCode(1);
			return tempApiResponse;
		}
	}

	public static class ApiResponse{
		/**
		 * 0 means success and anything else failure; a new response starts as a failure.
		 */
		int statusCode = 1;
		String statusMessage = "";
		String rawBody = "";
		/**
		 * Parsed lazily from rawBody by parseJson.
		 */
		JSONObject json = null;
		
		public ApiResponse(){
			
		}
		
		public void setStatusCode(int code){
			statusCode = code;
		}
		
		public void setStatusMessage(String message){
			statusMessage = message;
		}
		
		/**
		 * Returns null when there is no parsed body or "data" is missing or not an array.
		 */
		public JSONArray getDataArray(){
			try{
				if(json != null) {
					return json.getJSONArray("data");
				}
			}catch(Exception e){
			}catch(Error e){
			}
			return null;
		}

		public JSONObject getDataObject(){
			try{
				if(json != null) {
					return json.getJSONObject("data");
				}
			}catch(Exception e){
			}catch(Error e){
			}
			return null;
		}

		public String getStatusMessage(){
			return statusMessage;
		}

		public boolean isSuccess(){
			if(statusCode == 0){
				return true;
			} else {
				return false;
			}
		}

		public void setRawBody(String data){
			try{
				// set raw data
				rawBody = data;

				// log it now
				String tempLog = "setDataRough: " + data;

				// The body's own status.code overrides the code the caller set before, so a body
				// whose status object has code 3 counts as a failure even after setStatusCode(0).
				parseJson();
				if(json == null){
					// body is not valid JSON
					statusCode = 1;
				} else {
					// If the status object is missing, the exception is swallowed and the caller's
					// earlier code stays.
					statusCode = json.getJSONObject("status").getInt("code");
					statusMessage = json.getJSONObject("status").getString("message");
				}
			}catch(Exception e){
			}catch(Error e){
			}
		}
		
		public JSONObject parseJson(){
			
			// A non-null json is returned without reparsing rawBody.
			if(json != null) {
				return json;
			}
			
			try {
				// Invalid JSON leaves json null, which setRawBody treats as failure.
				json = new JSONObject(rawBody);
			} catch (Exception e) {
			}catch(Error e){
			}
			return json;
		}
		
		public String getRawBody(){
			return rawBody;
		}
		
	}

	public interface ResponseCallback {
		void onSuccess(ApiResponse response);
		void onFailure(ApiResponse response);
	}

	public static ApiResponse requestGet(String URL, int timeoutSeconds, HashMap<String, String> queryParams, ResponseCallback callback) {
		String tempLog = "requestGET - URL: " + URL;

		try {

			// The same timeoutSeconds value goes to all three builder setters.
			okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
			builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
			builder.writeTimeout(timeoutSeconds, TimeUnit.SECONDS);
			builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);

			okhttp3.OkHttpClient client = builder.build();
			Uri.Builder httpBuider = Uri.parse(URL).buildUpon();
			// Each entry is URL-encoded into the query string; the "" prefix turns a null key or
			// value into the text "null".
			if (queryParams != null && queryParams.size() != 0) {
				for (java.util.Map.Entry<String, String> m : queryParams.entrySet()) {
					httpBuider.appendQueryParameter("" + m.getKey(), "" + m.getValue());
				}
			}

			okhttp3.Request.Builder builderRequest = new okhttp3.Request.Builder();
			builderRequest.url(httpBuider.build().toString());
			okhttp3.Request request = builderRequest.build();

			// Without a callback the call blocks the calling thread; with one, the method returns
			// null straight away and the result arrives through the callback.
			if (callback == null) {

				// callback = null, so execute
				okhttp3.Response tempResponse = client.newCall(request).execute();
				ApiResponse apiResponse = new ApiResponse();
				// The code derived from the HTTP status is set before the body is parsed, but the
				// body's status object can still override it in setRawBody.
				apiResponse.setStatusCode(tempResponse.isSuccessful() ? 0 : 1);
				String tempString = tempResponse.body().string();
				apiResponse.setRawBody(tempString);

				String tempDone = "requestGET - Done: " + tempString;
				return apiResponse;

			} else {
				client.newCall(request).enqueue(new okhttp3.Callback() {
					@Override
					public void onFailure(okhttp3.Call call, IOException e) {
						if (callback == null) {
							return;
						}
						ApiResponse apiResponse = new ApiResponse();
						apiResponse.setStatusCode(1);
						apiResponse.setStatusMessage(e.getMessage());
						callback.onFailure(apiResponse);
					}

					@Override
					public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
						if (callback == null) {
							return;
						}
						ApiResponse apiResponse = new ApiResponse();
						// The code derived from response.isSuccessful() is set first, but the body's status
						// object can still override it in setRawBody.
						apiResponse.setStatusCode(response.isSuccessful() ? 0 : 1);
						apiResponse.setStatusMessage(response.message());
						apiResponse.setRawBody(response.body().string());
						if (response.isSuccessful()) {
							callback.onSuccess(apiResponse);
						} else {
							callback.onFailure(apiResponse);
						}
					}
				});
			}
		}catch(Exception ex){
			Log.e("ClassWebRequests", "requestGET - Error", ex);
		}catch(Error ex){
		}

		// Reached only after an exception or after an asynchronous call has been started: blocking
		// callers get a status-1 "Error" response and callback callers get null.
		if(callback == null){
			try {
				ApiResponse apiResponse = new ApiResponse();
				apiResponse.setStatusCode(1);
				apiResponse.setStatusMessage("Error");
				return apiResponse;
			}catch(Exception ex){
				return null;
			}catch(Error ex){
				return null;
			}
		} else {
			return null;
		}
		
	}
	
	
	public static ApiResponse requestPost(String URL, HashMap<String, String> formFields, HashMap<String, byte[]> fileBytes, ResponseCallback callback) {
		// Uses a default timeout of 5 seconds.
		return requestPost(URL, 5, formFields, fileBytes, callback);
	}
	
	public static ApiResponse requestPost(String URL, int timeoutSeconds, HashMap<String, String> formFields, HashMap<String, byte[]> fileBytes, ResponseCallback callback) {
		String tempLog = "requestPOST - URL: " + URL;

		try {

			okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
			builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
			builder.writeTimeout(timeoutSeconds, TimeUnit.SECONDS);
			builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);

			okhttp3.OkHttpClient client = builder.build();

			okhttp3.MultipartBody.Builder multipartBuilder = new okhttp3.MultipartBody.Builder();
			multipartBuilder.setType(okhttp3.MultipartBody.FORM);

			if (formFields != null) {
				for (java.util.Map.Entry<String, String> m : formFields.entrySet()) {
					multipartBuilder.addFormDataPart("" + m.getKey(), "" + m.getValue());
				}
			}

			if (fileBytes != null) {
				// Every file part uses the same field name "filename", with the map key passed
				// beside it and content type application/octet-stream.
				for (Map.Entry<String, byte[]> m : fileBytes.entrySet()) {
					okhttp3.RequestBody f = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/octet-stream"), m.getValue());

					multipartBuilder.addFormDataPart("filename",
							m.getKey(),
							f);
				}
			}

			// Only null maps trigger the placeholder; empty but non-null maps produce a body with
			// no parts.
			if (formFields == null && fileBytes == null) {
				// placeholder part when there is nothing else to send
				multipartBuilder.addFormDataPart("temp", "1");
			}

			okhttp3.MultipartBody requestBody = multipartBuilder.build();

			okhttp3.Request.Builder builderRequest = new okhttp3.Request.Builder();
			builderRequest.url(URL);
			builderRequest.post(requestBody);
			okhttp3.Request request = builderRequest.build();

			if (callback == null) {

				// callback = null, so execute
				okhttp3.Response tempResponse = client.newCall(request).execute();
				ApiResponse apiResponse = new ApiResponse();
				apiResponse.setStatusCode(tempResponse.isSuccessful() ? 0 : 1);
				String tempString = tempResponse.body().string();
				apiResponse.setRawBody(tempString);

				String tempDone = "requestPOST - Done: " + tempString;
				return apiResponse;

			} else {
				client.newCall(request).enqueue(new okhttp3.Callback() {

					@Override
					public void onFailure(okhttp3.Call call, IOException e) {
						if (callback == null) {
							return;
						}
						ApiResponse apiResponse = new ApiResponse();
						apiResponse.setStatusCode(1);
						apiResponse.setStatusMessage(e.getMessage());
						callback.onFailure(apiResponse);
					}

					@Override
					public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
						if (callback == null) {
							return;
						}
						ApiResponse apiResponse = new ApiResponse();
						apiResponse.setStatusCode(response.isSuccessful() ? 0 : 1);
						apiResponse.setStatusMessage(response.message());
						apiResponse.setRawBody(response.body().string());
						if (response.isSuccessful()) {
							callback.onSuccess(apiResponse);
						} else {
							callback.onFailure(apiResponse);
						}
					}

				});
				
			}

	}catch(Exception ex){
			Log.e("ClassWebRequests", "requestPOST - Error", ex);
		}catch(Error ex){
		}
		
		// Same fallback as requestGet: a status-1 "Error" response without a callback, null with
		// one.
		if(callback == null){
			try {
				ApiResponse apiResponse = new ApiResponse();
				apiResponse.setStatusCode(1);
				apiResponse.setStatusMessage("Error");
				return apiResponse;
			}catch(Exception ex){
				return null;
			}catch(Error ex){
				return null;
			}
		} else {
			return null;
		}
	}
	
}
