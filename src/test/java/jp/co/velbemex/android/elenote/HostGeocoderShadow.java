package jp.co.velbemex.android.elenote;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's part that Robolectric leaves out: the device's geocoder (a network service on a device). This
 * stand-in looks place names up in the small gazetteer stubs/standin/files/geocoder/places.tsv (name, latitude,
 * longitude). Registered for all runs in robolectric.properties.
 */
@Implements(Geocoder.class)
public class HostGeocoderShadow {
	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) throws IOException {
		List<Address> found = new ArrayList<Address>();
		for (String line : Files.readAllLines(Paths.get("stubs/standin/files/geocoder/places.tsv"), StandardCharsets.UTF_8)) {
			String[] place = line.split("\t");
			if (found.size() < max && place[0].equalsIgnoreCase(name.trim())) {
				Address address = new Address(Locale.getDefault());
				address.setFeatureName(place[0]);
				address.setLatitude(Double.parseDouble(place[1]));
				address.setLongitude(Double.parseDouble(place[2]));
				found.add(address);
			}
		}
		return found;
	}
}
