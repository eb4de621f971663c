/*
 * Declares the title, update check and availability query an application must offer to be updated.
 */
package common;

import java.io.IOException;

/**
 * An application that can look for and install updates of itself.
 */
public interface UpdatableApplication {

	String getApplicationTitle();

	void checkUpdates(boolean autoInstall, boolean checkVersion);

	boolean isUpdateAvailable() throws IOException;
}
