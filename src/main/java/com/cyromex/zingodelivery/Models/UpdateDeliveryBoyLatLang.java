/*
 * Mutable wrapper holding a single LatLngModel, read and replaced through its getter and setter.
 */
package com.cyromex.zingodelivery.Models;

import com.cyromex.zingodelivery.FireBase.FireBaseModels.LatLngModel;

public class UpdateDeliveryBoyLatLang {

    private LatLngModel LatLng;

    public LatLngModel getLatLng() {
        return LatLng;
    }

    public void setLatLng(LatLngModel latLng) {
        LatLng = latLng;
    }
}
