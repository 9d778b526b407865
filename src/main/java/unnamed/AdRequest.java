package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * Fetches the advert in the background. response stays null until the request ends, then holds
 * the whole body, or nothing when the request failed.
 */
public class AdRequest extends Thread {

	public byte[] response;
	private String url;

	public AdRequest(String url) {
		this.url = url;
	}

	public void run() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			InputConnection connection = (InputConnection) Connector.open(url);
			InputStream in = connection.openInputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			connection.close();
			response = body.toByteArray();
		} catch (Exception e) {
			System.out.println("no advert: " + e);
			response = new byte[0];
		}
	}
}
