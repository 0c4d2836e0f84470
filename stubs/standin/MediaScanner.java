/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric leaves out: the part that
 * Android itself calls when an app of a low target SDK hands a file:// output to the camera
 * (MediaStore.scanFile, call "scan_file"). It answers the file's own URI, so the camera writes the picture
 * where the app asked. Registered by the start and the tests as the host's part.
 */
package standin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class MediaScanner extends HostProvider {
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		}
		return out;
	}
}
