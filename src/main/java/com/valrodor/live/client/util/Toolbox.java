package com.valrodor.live.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 
 * Helpers shared by the controllers and the views
 * 
 */
public class Toolbox {

	/**
	 * Posts the parameters as an HTML form to a REST service of the EcoSmart Live server
	 * 
	 * @param url address of the service
	 * @param params form fields
	 * @return the response body
	 * @throws IOException when the server can't be reached or answers with an error status
	 */
	public static String callRestfulWebService(String url, Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();

		if (connection.getResponseCode() / 100 != 2) {
			throw new IOException(String.format("HTTP %d from %s", connection.getResponseCode(), url));
		}

		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			body.write(buf, 0, len);
		}
		in.close();

		return body.toString("UTF-8");
	}

	/**
	 * Writes a 16-bit value, low byte first
	 */
	public static void SerializeInt16(byte[] bytes, int value, int offset) {
		bytes[offset] = (byte)(value & 0xFF);
		bytes[offset + 1] = (byte)((value >> 8) & 0xFF);
	}

	/**
	 * Reads a 32-bit value, low byte first
	 */
	public static int DeserializeInt32(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8) | ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24);
	}

	/**
	 * Turns the 7 packed BCD bytes of a device into its 14-digit serial number
	 */
	public static String parseSerialNumber(byte[] serialNumberBytes) {
		StringBuilder serialNumber = new StringBuilder();
		for (byte b : serialNumberBytes) {
			serialNumber.append((b >> 4) & 0x0F).append(b & 0x0F);
		}
		return serialNumber.toString();
	}

	/**
	 * Turns a 14-digit serial number into the 7 packed BCD bytes a device holds
	 */
	public static byte[] getSerialNumberBytes(String serialNumber) {
		byte[] serialNumberBytes = new byte[serialNumber.length() / 2];
		for (int i = 0; i < serialNumberBytes.length; i++) {
			serialNumberBytes[i] = (byte)((Character.digit(serialNumber.charAt(i * 2), 10) << 4) | Character.digit(serialNumber.charAt(i * 2 + 1), 10));
		}
		return serialNumberBytes;
	}

	/**
	 * @return the RF subnet of the devices of a user account
	 */
	public static int getDeviceSubnetID(Long userAccountId) {
		return (int)(userAccountId % 64);
	}

	/**
	 * @param model two-digit model code that a Radion reports in its status
	 * @return the model name shown to the user
	 */
	public static String getFullRadionModel(String model) {
		return String.format("Radion XR%s", model);
	}
}
