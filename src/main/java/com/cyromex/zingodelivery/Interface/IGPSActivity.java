package com.cyromex.zingodelivery.Interface;

import android.location.Location;

/**
 * Implementare pentru interfata de manipulare a evenimentelor legate de locatia GPS
 */
public interface IGPSActivity {
    /**
     * Locația s-a schimbat.
     */
    void locationChanged(Location location);

    /**
     * Informează utilizatorul că trebuie să activeze locația.
     */
    void displayGPSSettingsDialog();
}
