// Stand-in for the MapLibre class UiSettings.
package org.maplibre.android.maps;

public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean logoEnabled = true;

    UiSettings() {
    }

    /**
     * Only stores the flag. MapLibre's UiSettings also shows or hides the compass view.
     */
    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }
}
