/*
 * The device's card slot. A device with a removable card mounted lists the card's app folder
 * (<card>/Android/data/<package>/files) after the primary one in Context.getExternalFilesDirs; Robolectric's
 * context lists only the primary one. This shadow adds the card that Host.insertCard() put in.
 */
package stubserver;

import java.io.File;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class CardSlot extends ShadowContextImpl {
	/** The card's root, or null with the slot empty. */
	static File card;

	/** The card's folder for this app, as the system makes it on the card. */
	static File appFolder(String type) {
		File files = new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
		return type == null ? files : new File(files, type);
	}

	@Implementation
	@Override
	protected File[] getExternalFilesDirs(String type) {
		File[] dirs = super.getExternalFilesDirs(type);
		if (card == null) {
			return dirs;
		}
		File[] all = Arrays.copyOf(dirs, dirs.length + 1);
		all[dirs.length] = appFolder(type);
		all[dirs.length].mkdirs();
		return all;
	}
}
