/*
 * Sends HTTP requests to the service's fixed API base and returns each response body as a string.
 * The form POST, parameterised GET and multipart methods append netPath and actionName to the same
 * base URL. Every call runs on a new DefaultHttpClient made for that call, and any status other
 * than 200 throws an Exception carrying the code. The parameterised GET builds its query through
 * buildQueryString, and the single-argument GET takes a complete URL; no state is kept between
 * calls.
 */
package com.garbelor.greenservice.net;

import com.garbelor.greenservice.utils.MimeTypeUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class NetAdapter {

	/**
	 * netPath and actionName are joined with no separator, so netPath "user/" and actionName
	 * "login" give .../api/user/login; the pairs are sent as a UTF-8 form body.
	 */
	public String invokeServerPost(String netPath, String actionName,
			List<NameValuePair> params) throws Exception{
		
		HttpPost post = new HttpPost("http://service.example:7008/api/" + netPath+actionName);
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		post.setEntity(entity);
		 DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		 // Both limits are 30000 ms: the connection timeout bounds the connect, and the socket
		 // timeout bounds each wait for data.
		 defaultHttpClient.getParams().setParameter("http.connection.timeout", 30000);
		 defaultHttpClient.getParams().setParameter("http.socket.timeout", 30000);
		 HttpResponse response = defaultHttpClient.execute(post);
		 int sCode = response.getStatusLine().getStatusCode();
		 // Only exactly 200 passes; any other code, including another 2xx such as 204, throws.
		 if (sCode != 200) {
			 throw new Exception("http exception code:" + sCode); 
		 }
		return EntityUtils.toString(response.getEntity());
	}
	
	public String invokeServerGet(String netPath, String actionName,
			List<NameValuePair> params) throws Exception {
		// An empty params list still leaves a trailing '?' on the URL.
		String url = "http://service.example:7008/api/" + netPath + actionName + "?" + buildQueryString(params);
		HttpGet httpGet = new HttpGet(url);
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		defaultHttpClient.getParams().setParameter("http.connection.timeout", 30000);
		defaultHttpClient.getParams().setParameter("http.socket.timeout", 30000);
		HttpResponse response = defaultHttpClient.execute(httpGet);
		int sCode = response.getStatusLine().getStatusCode();
		if (sCode != 200) {
			throw new Exception("http exception code:" + sCode); 
		}
		return EntityUtils.toString(response.getEntity());
	}

	/**
	 * Values are URL-encoded as UTF-8, so spaces become '+', while names are appended as given and
	 * a null value gives an empty one; e.g. [(a,"x y"),(b,null)] yields "a=x+y&b=". Each pair ends
	 * with '&', the last one is trimmed off, and an empty list yields "".
	 */
	private String buildQueryString(List<NameValuePair> params) {
		String getData = "";
		int size = params.size();
		for (int i = 0; i < size; i++) {
			NameValuePair nameValuePair = params.get(i);
			try {
				if (nameValuePair.getValue() == null) {
					getData += nameValuePair.getName()+"=&";
				} else {
					getData += nameValuePair.getName() + "=" + URLEncoder.encode(nameValuePair.getValue(), "UTF-8") + "&";
				}
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, that pair is left out of the query and the loop goes on.
				e.printStackTrace();
			}
		}
		if (getData.length() > 1) {
			getData = getData.substring(0, getData.length() - 1);
		}
		return getData;
	}
	
	/**
	 * Builds the multipart body in this order: each file in filepaths as pic_file1, pic_file2 and
	 * so on, every video under the same part name "video", then each pair as a UTF-8 text part;
	 * each file part's MIME type comes from its file name.
	 */
	public String invokeServerPostPhoto(String netPath, String actionName, 
			 List<NameValuePair> params, List<String> filepaths,List<String> videoPathes) throws Exception {
		
		HttpPost httppost = new HttpPost("http://service.example:7008/api/" + netPath+actionName);
		httppost.addHeader("charset", "UTF-8");
		// Unlike the other methods, this client gets no connection or socket timeout.
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		httpclient.getParams().setParameter("charset", "UTF-8");
		MultipartEntity mpEntity = new MultipartEntity();
		
		for (int i = 0; i < filepaths.size(); i++) {
			String path = filepaths.get(i);
			File file = new File(path);
			ContentBody cbFile = new FileBody(file, MimeTypeUtil.getMimeTypeByFileName(file.getName()));
			mpEntity.addPart("pic_file"+(i+1), cbFile);
		}
		
		for (int i = 0; i < videoPathes.size(); i++) {
			String path = videoPathes.get(i);
			File file = new File(path);
			ContentBody cbFile = new FileBody(file, MimeTypeUtil.getMimeTypeByFileName(file.getName()));
			mpEntity.addPart("video", cbFile);
		}
		
		for (int i = 0; i < params.size(); i++) {
			mpEntity.addPart(params.get(i).getName(),
					new StringBody(params.get(i).getValue(), Charset.forName("UTF-8")));
		}
		httppost.setEntity(mpEntity);

		HttpResponse response = httpclient.execute(httppost);
		int sCode = response.getStatusLine().getStatusCode();
		if (sCode != 200) {
			throw new Exception("http exception code:" + sCode);
		}
		return EntityUtils.toString(response.getEntity());
	}
	
	/**
	 * netPath is used as the whole URL; no base is prepended and no parameters are added.
	 */
	public String invokeServerGet(String netPath) throws Exception {
		String url = netPath;
		HttpGet httpGet = new HttpGet(url);
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		defaultHttpClient.getParams().setParameter("http.connection.timeout", 30000);
		defaultHttpClient.getParams().setParameter("http.socket.timeout", 30000);
		HttpResponse response = defaultHttpClient.execute(httpGet);
		int sCode = response.getStatusLine().getStatusCode();
		if (sCode != 200) {
			throw new Exception("http exception code:" + sCode); 
		}
		return EntityUtils.toString(response.getEntity());
	}
}
